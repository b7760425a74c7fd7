package com.tm.background;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Perform analysis on a finished transfer window. It includes:
 * 
 * (1) check for validity of the input dataset; (2) compute the receive and
 * transmit bit rate; (3) find the app that dominates the traffic; (4) report
 * the result.
 * 
 */
public class ThroughputAnalyzer implements Runnable {
	TrafficSample first;
	TrafficSample last;
	TrafficSample second;
	TreeSet<Integer> peaks;
	int maxAudioMode;
	int startScreenFlag;
	int score;
	int rxKilobytes;
	int txKilobytes;
	int rxBitrate;
	int txBitrate;
	int appRxKilobytes;
	int appTxKilobytes;
	int appRxBitrate;
	int appTxBitrate;
	private UidUsage topApp;

	private List<TrafficSample> samples;
	private String tag;

	ThroughputAnalyzer(List<TrafficSample> samples, String tag) {
		this.samples = samples;
		this.tag = tag;
		this.maxAudioMode = -1;
		this.startScreenFlag = -1;
		this.score = 0;
		this.peaks = new TreeSet<Integer>();
		this.topApp = null;
	}

	@Override
	public void run() {
		// At least two samples are needed, because the app maps sit on the second and last
		// samples.
		if (samples == null || samples.size() < 2) {
			return;
		}

		/* Save bounding values */
		first = samples.get(0);
		second = samples.get(1);
		last = samples.get(samples.size() - 1);

		if (isValidWindow(first, second, last) == false)
			return;

		analyze(samples);

		ThroughputReporter reporter = new ThroughputReporter(this, tag);
		reporter.report();
	}

	private void analyze(List<TrafficSample> samples) {
		startScreenFlag = screenFlag(first);
		if (startScreenFlag == 0) {
			score++;
		}

		maxAudioMode = maxMode(samples);
		if (maxAudioMode == 3) {
			score += 4;
		}

		peaks = peakRates(samples, 5);

		topApp = dominantApp(second, last);

		computeTotals(first, last);

		computeAppRates(topApp, second, last);

	}

	static UidUsage dominantApp(TrafficSample second, TrafficSample last) {
		/* App with the largest traffic change between the two samples */
		UidUsage topApp = findTopApp(second.appTraffic, last.appTraffic);
		if (topApp != null) {
			if (second.appTraffic.containsKey(topApp.uid)
					&& last.appTraffic.containsKey(topApp.uid)) {
				/* total traffic through the monitored period */
				long totalRx = (last.rxBytes - second.rxBytes) / 1000;
				long totalTx = (last.txBytes - second.txBytes) / 1000;
				/* traffic ascribed to the dominant UID through the period */
				long topRx = (last.appTraffic.get(topApp.uid).rxBytes - second.appTraffic
						.get(topApp.uid).rxBytes) / 1000;
				long topTx = (last.appTraffic.get(topApp.uid).txBytes - second.appTraffic
						.get(topApp.uid).txBytes) / 1000;
				/* the app must carry more than 70% of the main direction */
				if ((totalRx > totalTx && topRx * 10 > totalRx * 7)
						|| (totalRx < totalTx && topTx * 10 > totalTx * 7)) {
					return topApp;
				}
			}
		}
		return null;
	}

	private void computeTotals(TrafficSample first, TrafficSample last) {
		long tTotal = last.timestamp - first.timestamp;
		rxKilobytes = (int) (last.rxBytes - first.rxBytes) / 1000;
		txKilobytes = (int) (last.txBytes - first.txBytes) / 1000;
		// Bytes times 8 over milliseconds gives bits per millisecond, i.e. kbit/s. Example: 250000
		// bytes over 2000 ms gives 1000.
		rxBitrate = (int) ((last.rxBytes - first.rxBytes) * 8 / tTotal);
		txBitrate = (int) ((last.txBytes - first.txBytes) * 8 / tTotal);
	}

	/**
	 * Called with the second sample as first, because the first sample carries no app map.
	 */
	private void computeAppRates(UidUsage app, TrafficSample first,
			TrafficSample last) {
		long tTotal = last.timestamp - first.timestamp;

		if (app != null) {
			appRxKilobytes = (int) (last.appTraffic.get(app.uid).rxBytes - first.appTraffic
					.get(app.uid).rxBytes) / 1000;
			appTxKilobytes = (int) (last.appTraffic.get(app.uid).txBytes - first.appTraffic
					.get(app.uid).txBytes) / 1000;
			appRxBitrate = (int) ((last.appTraffic.get(app.uid).rxBytes - first.appTraffic
					.get(app.uid).rxBytes) * 8 / tTotal);
			appTxBitrate = (int) ((last.appTraffic.get(app.uid).txBytes - first.appTraffic
					.get(app.uid).txBytes) * 8 / tTotal);
		}
	}

	static boolean isValidWindow(TrafficSample first, TrafficSample second,
			TrafficSample last) {
		/* Validate first sample */
		if (first == null || second == null || last == null) {
			return false;
		}
		if (first.timestamp == 0) {
			return false;
		}
		/* Samples should have usage per app */
		if (second.appTraffic.isEmpty() || last.appTraffic.isEmpty()) {
			return false;
		}
		/* Sample should have timespan of more than 2 seconds */
		return (last.timestamp - first.timestamp) > 2000;
	}

	/**
	 * Returns -1 when the screen state is unknown, 1 when on and 0 when off.
	 */
	static int screenFlag(TrafficSample initial) {
		if (initial.screenOn == null) {
			return -1;
		} else {
			return (initial.screenOn.booleanValue()) ? 1 : 0;
		}
	}

	static int maxMode(List<TrafficSample> samples) {
		int max = -1;
		if (samples == null || samples.isEmpty()) {
			return -1;
		}
		for (TrafficSample sample : samples) {
			if (sample.audioMode > max) {
				max = sample.audioMode;
			}
		}
		return max;
	}

	/**
	 * Only uids present in both maps count. A score must strictly exceed the best so far, so ties
	 * keep the earlier entry, and zero growth never wins.
	 */
	static UidUsage findTopApp(HashMap<Integer, UidUsage> start,
			HashMap<Integer, UidUsage> last) {
		UidUsage topApp = null;
		if (start == null || start.isEmpty()) {
			return null;
		}
		if (last == null || last.isEmpty()) {
			return null;
		}
		long topScore = 0;
		/* Return the app with the largest increase in its main direction */
		for (Map.Entry<Integer, UidUsage> pair : start.entrySet()) {
			if (last.containsKey(pair.getKey())) {
				long deltaRx = last.get(pair.getKey()).rxBytes
						- pair.getValue().rxBytes;
				long deltaTx = last.get(pair.getKey()).txBytes
						- pair.getValue().txBytes;
				if (deltaRx > deltaTx && deltaRx > topScore) {
					topApp = pair.getValue();
					topScore = deltaRx;
				} else if (deltaRx <= deltaTx && deltaTx > topScore) {
					topApp = pair.getValue();
					topScore = deltaTx;
				}
			}
		}

		return topApp;
	}

	/* Highest rates between consecutive samples, at most length of them */
	static TreeSet<Integer> peakRates(List<TrafficSample> samples, int length) {
		TreeSet<Integer> peaks = new TreeSet<Integer>();
		if (length <= 0 || samples == null || samples.isEmpty()) {
			return peaks;
		}
		/* Find main direction of flow */
		TrafficSample first = samples.get(0);
		TrafficSample last = samples.get(samples.size() - 1);
		boolean isDownload = (last.rxBytes - first.rxBytes > last.txBytes
				- first.txBytes) ? true : false;
		/* Rate between each pair of consecutive samples */
		for (int i = 1; i < samples.size(); i++) {
			// The TreeSet drops equal rates, so fewer than length peaks can result.
			peaks.add(rateOf(samples.get(i - 1), samples.get(i), isDownload));
		}
		/* Cut TreeSet to the requested length */
		while (peaks.size() > length) {
			// Removes the smallest rates, keeping the highest ones.
			peaks.pollFirst();
		}
		return peaks;
	}

	static int rateOf(TrafficSample earlier, TrafficSample later, boolean isDownload) {
		int bitRate = 0;
		long delta = later.timestamp - earlier.timestamp;
		if (delta > 0) {
			long diff = (isDownload) ? (later.rxBytes - earlier.rxBytes) : (later.txBytes - earlier.txBytes);
			bitRate = (int) (diff * 8 / delta);
		}
		return bitRate;
	}
	
	UidUsage getTopApp() {
		return this.topApp;
	}

	boolean hasTopApp() {
		return this.topApp != null;
	}
}
