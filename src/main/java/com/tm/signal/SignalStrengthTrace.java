/*
 * A lazily created singleton that scores connection quality per transmission mode, such as "mobile
 * LTE" or "off". Each sample adds its duration to a time sum, and its duration times a sigmoid of
 * its dBm level to a quality sum. reset reloads histograms stored in the last 172800000 ms (48
 * hours) and seeds both sums from them; the constructor runs reset and schedules another run two
 * hours later. Live samples from recordHistogram also go into per-mode histograms, which
 * shouldSerialize turns into SignalEntity rows for persist. Each sample also pushes the new
 * average to the static listener when one is set.
 */
package com.tm.signal;

import com.tm.common.DataHelper;
import com.tm.common.Logger;
import com.tm.common.Persistable;
import com.tm.concurrent.Schedulers;
import com.tm.config.TMCoreMediator;
import com.tm.network.SystemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SignalStrengthTrace implements Persistable {

	private static SignalStrengthTrace instance = null;

	private HashMap<String, SignalHistogram> histograms;
	private HashMap<String, SignalHistogram> restoredHistograms;

	private static QoncCallback listener;

	private HashMap<String, Double> qoncSums;
	private HashMap<String, Double> timeSums;
	/**
	 * Sigmoid parameters per mode. recordHistogram ignores any mode missing from these maps, and
	 * "off" has both values set to zero.
	 */
	private HashMap<String, Double> slopes;
	private HashMap<String, Double> offsets;

	/**
	 * Rows rebuilt by shouldSerialize and written by persist; finish empties it.
	 */
	private List<SignalEntity> samples = new ArrayList<>();

	public interface QoncCallback {
		void onUpdate(Double qonc);
	}

	private SignalStrengthTrace() {
		super();
		slopes = new HashMap<>(5);
		slopes.put("mobile GSM", -0.2);
		slopes.put("mobile LTE", -0.17);
		slopes.put("wifi GSM", -0.2);
		slopes.put("wifi LTE", -0.17);
		slopes.put("off", 0.0);
		offsets = new HashMap<>(5);
		offsets.put("mobile GSM", -19.0);
		offsets.put("mobile LTE", -18.0);
		offsets.put("wifi GSM", -19.0);
		offsets.put("wifi LTE", -18.0);
		offsets.put("off", 0.0);
		restoredHistograms = new HashMap<>(3);
		histograms = new HashMap<>(3);
		reset();
		scheduleRefresh();
	}

	@Override
	public boolean shouldSerialize() {

		samples.clear();

		final Set<String> modes = histograms.keySet();

		if (modes != null) {
			for (String mode : modes) {

				SignalEntity tempSignalEntity;
				int modeId = 0;

				// Mode ids 1 to 4 follow the four named modes; "off" and any other mode get 0.
				switch (mode) {

					case "mobile GSM":
						modeId = 1;
						break;

					case "mobile LTE":
						modeId = 2;
						break;

					case "wifi GSM":
						modeId = 3;
						break;

					case "wifi LTE":
						modeId = 4;
						break;

					default:
						break;

				}

				final Set<Integer> levels = histograms.get(mode).counts.keySet();

				if (levels != null) {
					for (Integer level : levels) {

						final int durationInSeconds = histograms
								.get(mode).counts.get(level);

						// Every row is stamped with the time of serialization, not the time of the
						// sample.
						tempSignalEntity = new SignalEntity(SystemInfo.getCurrentTimeMillis(), modeId,
								level, durationInSeconds);
						samples.add(tempSignalEntity);
					}
				}

			}
		}

		return true;
	}

	@Override
	public void finish() {
            
            samples.clear();
	}

	public static SignalStrengthTrace getInstance() {
		if (instance == null)
			instance = new SignalStrengthTrace();
		return instance;
	}

	private void scheduleRefresh() {
		Schedulers.computationThread().schedule(new Runnable() {
			@Override
			public void run() {
				reset();
			}
		}, 2, TimeUnit.HOURS);
	}

	private void reset() {
		restoredHistograms.clear();
		histograms.clear();
		restoreHistograms(TMCoreMediator.getDataCollector());
		qoncSums = new HashMap<>(5);
		qoncSums.put("mobile GSM", 0.0);
		qoncSums.put("mobile LTE", 0.0);
		qoncSums.put("wifi GSM", 0.0);
		qoncSums.put("wifi LTE", 0.0);
		qoncSums.put("off", 0.0);
		timeSums = new HashMap<>(5);
		timeSums.put("mobile GSM", 0.0);
		timeSums.put("mobile LTE", 0.0);
		timeSums.put("wifi GSM", 0.0);
		timeSums.put("wifi LTE", 0.0);
		timeSums.put("off", 0.0);
		computeQoNC();
	}

	private void computeQoNC() {

		if(restoredHistograms == null || restoredHistograms.isEmpty()) {
			return;
		}

		final Set<String> modes = restoredHistograms.keySet();

		if (modes != null) {
			for (String mode : modes) {

				Logger.logInfo(getTag(), "Full histogram on service state: " + mode);

				final double slope = slopes.get(mode);
				final double offset = offsets.get(mode);

				final Set<Integer> levels = restoredHistograms.get(mode).counts.keySet();

				double time = 0.0;
				double qonc = 0.0;

				if (levels != null) {
					for (Integer level : levels) {

						final int durationInSeconds = restoredHistograms
								.get(mode).counts.get(level);

						time += durationInSeconds;
						// Restored "off" time still counts toward the total but adds no quality.
						qonc += mode.equals("off") ? 0.0
								: (sigmoid(level, slope, offset) * durationInSeconds);

						Logger.logInfo(getTag(), "SignalLevel " + level + " [dBm] occurs " + durationInSeconds + " [s].");
					}
				}

				// Overwrites the zero seeds that reset set for each restored mode.
				qoncSums.put(mode, qonc);
				timeSums.put(mode, time);
			}
		}

	}

	void recordHistogram(final HistogramElement element) {

		if (element == null || element.getSignal() == null)
			return;

		String key = element.getConnName();
		if (!slopes.containsKey(key) || !offsets.containsKey(key))
			return;

		int duration = element.getDurationSeconds();
		int level = element.getSignal().getDbm();
		accumulate(key, duration, level, slopes.get(key), offsets.get(key));
		SignalHistogram tmp = histograms.get(key);

		if (tmp == null) {
			tmp = new SignalHistogram();
			// Live values are added with a timestamp of 0.
			tmp.addValue(level, duration, 0);
			histograms.put(key, tmp);
		} else {
			tmp.addValue(level, duration, 0);
		}

		if (listener != null)
			listener.onUpdate(getAverageQoNC());
	}

	private void accumulate(String key, double duration, int level,
			double slope, double offset) {
		Double qonc = qoncSums.get(key);
		if (qonc != null) {
			if (!key.equals("off"))
				qoncSums.put(key, qonc + duration * sigmoid(level, slope, offset));
		}
		Double time = timeSums.get(key);
		if (time != null)
			timeSums.put(key, time + duration);
	}

	private double sigmoid(int level, double slope, double offset) {
		// Worked case for "mobile LTE" (slope -0.17, offset -18): at -100 dBm, exp(17 - 18) =
		// 0.368 gives 0.731, and at -110 dBm, exp(0.7) = 2.01 gives 0.332. Stronger signals
		// therefore score nearer 1.
		return 1.0 / (1.0 + 1.0 * Math.exp(slope * level + offset));
	}

	public Double getAverageQoNC() {
		Double totalQonc = 0.0;
		Double sum = 0.0;
		Double totalTime = 0.0;
		Set<String> modes = timeSums.keySet();
		if (modes != null) {
			for (String mode : modes) {
				Logger.logInfo(
						getTag(),
						"Transmission mode: "
								+ mode
								+ "|| QoNC: "
								+ qoncSums.get(mode)
								+ "|| Time: "
								+ timeSums.get(mode));
				sum = sum + qoncSums.get(mode);
				totalTime = totalTime + timeSums.get(mode);
			}
		}

		// Worked case: 60 s of LTE at -100 dBm gives 100 * 43.9 / 60 = 73.1. With no time at all
		// the result would be 0, but the check below turns that into -99.
		if (totalTime > 1e-5)
			totalQonc = 100.0 * sum / totalTime;

		/* In case we are off of LTE/WiFi we will set the metric to N/A */
		if (totalTime.doubleValue() == timeSums.get("off").doubleValue() && sum == 0.0) {
			totalQonc = -99.0;
		}

		return totalQonc;
	}

	@Override
	public void persist(DataHelper helper) throws Exception {
		// Nothing is written or purged when shouldSerialize found no histograms; otherwise rows
		// older than 432000000 ms (five days) are deleted first.
		if (samples.size() > 0) {
			purgeOldRecords(helper);
			helper.storeSignalTrace(samples);
		}
	}

	// Restores the histograms of the last two days.
	private void restoreHistograms(DataHelper helper) {
		try {
			helper.loadSignalSummaries(restoredHistograms, SystemInfo.getCurrentTimeMillis()
					- 172800000L);
		} catch (Exception e) {
			// Load failures are reported and logged instead of thrown, so reset still seeds the
			// sums.
			TMCoreMediator.reportException(e);
			Logger.logExceptionWithMessage(getTag(), e,
					"restore from database: SignalStrengthTrace");
		}
	}

	private void purgeOldRecords(DataHelper helper) {
		try {
			helper.deleteOldSignals(SystemInfo.getCurrentTimeMillis()
					- 432000000L);
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
			Logger.logExceptionWithMessage(getTag(), e,
					"clear SignalStrengthTrace database");
		}
	}

	public void clearAll() {
		// Drops unwritten rows and live histograms but leaves the quality and time sums untouched.
		samples.clear();
		if (histograms != null)
			histograms.clear();
	}

	@Override
	public String getTag() {
		return "RO.SignalStrengthTrace";
	}
}
