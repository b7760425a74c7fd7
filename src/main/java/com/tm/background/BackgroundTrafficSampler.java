/*
 * Samples the device-wide receive and transmit byte counters in short bursts and turns bursts with
 * enough traffic into report text. start takes a full sample and then schedules a tick every 200
 * ms on the computation thread. Each tick snapshots the counters until 10 s have passed since
 * start; then stop takes a final full sample and buildReport keeps a report only if the burst
 * lasted 2 s and moved 3,000,000 bytes. Reports pile up until appendBackgroundSection writes them
 * and resets. The cell listener callbacks keep the latest data network state and signal for full
 * samples, while hasSignificantTraffic and the hourly run count tell a caller when a new run is
 * worthwhile.
 */
package com.tm.background;

import android.net.TrafficStats;
import android.util.Base64;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.common.DataCodec;
import com.tm.common.DataTable;
import com.tm.common.DateUtil;
import com.tm.common.TrafficTypes;
import com.tm.concurrent.Cancelable;
import com.tm.concurrent.Schedulers;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.PackageInfoProvider;
import com.tm.monitor.CellInfoListener;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.report.ReportBuilder;
import com.tm.signal.CellSignal;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class BackgroundTrafficSampler implements CellInfoListener {

	/**
	 * Number of buckets findSplitIndex divides a run into; it also sets the per-bucket threshold
	 * there, 3,000,000 / 4 = 750,000 bytes.
	 */
	private static final int	maxSamplesPerAssessment			= 4;
	private static final int	sampleIntervalMillis			= 200;
	/**
	 * Run length measured from runStartTime; with 200 ms ticks a run holds roughly fifty tick
	 * samples plus the start and stop samples.
	 */
	private static final int	checkSystemTimeIntervalMillis	= 10000;
	private static final int	samplesDurationMillis			= 2000;

	/**
	 * Idle-time threshold used by isTrafficSignificant; traffic must be strictly above it.
	 */
	private static final int	minSignificantTrafficBytes			= 1000000;
	private static final int	minBgTrafficPerAssessment		= 3000000;
	private static final int	maxRunsPerHour					= 5;

	/**
	 * Moves IDLE to STARTING in start, to RUNNING on the first tick, and back to IDLE in stop,
	 * suspend or reset.
	 */
	private State				state							= State.IDLE;

	private final List<TrafficSample>	samples							= new ArrayList<TrafficSample>();
	private final List<String>	reports							= new ArrayList<String>();

	private Cancelable			samplerTask;
	private long				runStartTime					= 0;

	/**
	 * Keyed by DateUtil.startOfHour; recordHourlyRun clears it on an hour change, so it only ever
	 * holds the current hour.
	 */
	private HashMap<Long, Integer> hourlyRunCounts			= new HashMap<Long, Integer>(1);

	/**
	 * Baseline for hasSignificantTraffic, replaced by stop and suspend; until then its counters
	 * are zero, so the first check measures the device totals themselves.
	 */
	private TrafficSample lastSample = new TrafficSample();

	private UidUsageCollector appTrafficCollector = new UidUsageCollector();

	private CellState			networkState;
	private CellSignal 			signalInfo;

	public enum State {
		UNKNOWN(0),
		IDLE(1),
		STARTING(2),
		RUNNING(3),
		WAITING_FOR_LAST_SAMPLE(4);

		private final int code;

		State(int code) {
			this.code = code;
		}
	}

	/**
	 * Registers with the network monitor so the cell callbacks below keep networkState and
	 * signalInfo current for full samples.
	 */
	BackgroundTrafficSampler() {

		signalInfo = new CellSignal();
		networkState = ServiceRegistry.getSimApi().getCellState();

		TMCoreMediator.getInstance().getNetworkMonitor().addCellInfoListener(this);
	}


	public void start() {

		// A second start while a run is active is ignored.
		if(state != State.IDLE)
			return;

		state = State.STARTING;
		appTrafficCollector.refresh();

		// Run length uses the elapsed-realtime clock, while sample timestamps use wall-clock time
		// from takeSnapshot.
		runStartTime = SystemInfo.getElapsedRealtime();

		addSample(createFullSample());
		scheduleNextSample();
	}


	public void stop() {
		// Only a RUNNING run is stopped; during STARTING, before the first tick, this does nothing
		// and the scheduled tick still runs.
		if(state == State.RUNNING) {
			// Cancelling first keeps a pending tick from adding samples after buildReport has
			// cleared the list.
			if(samplerTask != null)
				samplerTask.cancel();

			// The final full sample also becomes the baseline for the next hasSignificantTraffic
			// check.
			lastSample = createFullSample();
			addSample(lastSample);
			buildReport();

			state = State.IDLE;
		}
	}

	private void addSample(TrafficSample sample) {
		samples.add(sample);
	}

	void appendBackgroundSection(StringBuilder sb) {
		
		// With no reports nothing is written and samples and state are left as they are.
		if(reports.isEmpty()) 
			return;

		sb.append("bgds{");
		
		for(String report : reports)
			sb.append(report);

		sb.append("}");

		// Clearing after writing means each report is emitted once; reset also empties samples and
		// sets IDLE, even while a run is active.
		reset();
	}

	private void reset() {
		samples.clear();
		reports.clear();
		state = State.IDLE;
	}


	/**
	 * Builds a report from the previously collected samples and
	 * stores it in the pending reports.
	 */
	private void buildReport() {

		if(isReportDue()) {
			// Only runs that produce a report count toward maxRunsPerHour.
			recordHourlyRun();

			// May be 0 when the first bucket is too quiet or there are four samples or fewer; the
			// n{} field then shows 0 and the detailed table gets no deltas.
			final int reportSampleCount = findSplitIndex(maxSamplesPerAssessment);

			final StringBuilder report = new StringBuilder();

			report.append("e{");

			try {
				report.append("n{").append(reportSampleCount).append("}");

				appendNetworkInfo(report);
				appendSignalInfo(report);
				appendDetailedTraffic(report, reportSampleCount);
				appendPerAppSamples(report);
			} catch (Exception x) {
				TMCoreMediator.reportException(x);
			} finally {
				// The closing brace is added even if a section threw, so e{ is always balanced.
				report.append("}");
			}

			reports.add(report.toString());
		}

		// The samples are no longer needed once the report is built.
		samples.clear();
	}


	/**
	 * Determines if a report should be build from the samples that were
	 * collected. Checks the collected samples against the minimum
	 * duration and minimum background traffic thresholds.
	 * 
	 * @return true if a report should be build, false otherwise
	 */
	private boolean isReportDue() {
		if(samples.isEmpty())
			return false;

		int sz = samples.size();
		TrafficSample first = samples.get(0);
		TrafficSample last = samples.get(sz - 1);

		// For example, samples at 0 ms and 1,999 ms are rejected, while 2,000 ms passes.
		if((last.timestamp - first.timestamp) < samplesDurationMillis) 
			return false;

		// The counters are cumulative, so last minus first is the whole run's traffic.
		long bytes = last.rxBytes + last.txBytes;
		bytes -= first.rxBytes + first.txBytes;

		if(bytes < minBgTrafficPerAssessment)
			return false;

		return true;
	}


	/**
	 * Splits the samples into evenly sized buckets and finds where the traffic
	 * drops below half of the first bucket's traffic.
	 * 
	 * @param maxSamplesPerAssessment number of buckets
	 * @return number of samples to report, 0 if the first bucket carries too little traffic
	 */
	private int findSplitIndex(int maxSamplesPerAssessment) {

		int sampleCount = 0;
		final int size = samples.size();

		// Four samples or fewer gives 0.
		if(size > maxSamplesPerAssessment && maxSamplesPerAssessment > 0) {

			final int buckets[] = new int[maxSamplesPerAssessment + 1];

			buckets[0] = 0;
			// The last bucket ends at the final sample and takes the remainder; for 11 samples the
			// stride is 2 and the boundaries are 0, 2, 4, 6, 10.
			buckets[maxSamplesPerAssessment] = (size - 1);

			final int stride = size / maxSamplesPerAssessment;

			for(int bi = 1; bi < maxSamplesPerAssessment; bi++) 
				buckets[bi] = stride * bi;

			final long bytes[] = new long[maxSamplesPerAssessment];

			for(int bi = 0; bi < maxSamplesPerAssessment; bi++) {
				bytes[bi] += samples.get(buckets[bi + 1]).rxBytes - samples.get(buckets[bi]).rxBytes;
				bytes[bi] += (samples.get(buckets[bi + 1]).txBytes - samples.get(buckets[bi]).txBytes);
			}

			final long minThreshold = minBgTrafficPerAssessment / maxSamplesPerAssessment;

			if(bytes[0] < minThreshold)
				return 0;

			// For example, with a first bucket of 1,000,000 bytes and a second of 400,000,
			// 1,000,000 > 800,000, so the result is 2 and only samples 0 and 1 are reported.
			for(int bi = 1; bi < maxSamplesPerAssessment; bi++) {
				if(bytes[0] > 2 * bytes[bi]) {
					return buckets[bi];
				}
			}

			// With no drop, every sample up to the last boundary is counted, e.g. 10 + 1 = 11.
			sampleCount = buckets[maxSamplesPerAssessment] + 1;
		}
		return sampleCount;
	}

	private void recordHourlyRun() {
		
		final Long currentHour = DateUtil.startOfHour(SystemInfo.getCurrentTimeMillis());

		if(hourlyRunCounts.containsKey(currentHour) == false) {
			hourlyRunCounts.clear();
			hourlyRunCounts.put(currentHour, 0);
		}

		int count = hourlyRunCounts.get(currentHour);
		hourlyRunCounts.put(currentHour, count + 1);
	}

	/**
	 * Only the baseline and state change here; the scheduled tick is not cancelled and no report
	 * is built.
	 */
	void suspend() {
		lastSample = takeSnapshot();
		
		state = State.IDLE;
	}


	boolean hasSignificantTraffic() {
		// While a run is active this always answers false.
		if(state == State.IDLE) {
			final TrafficSample snapshot = takeSnapshot();
			return isTrafficSignificant(lastSample, snapshot);
		}

		return false;
	}

	private boolean isTrafficSignificant(TrafficSample past, TrafficSample present) {

		if(past == null || present == null)
			return false;

		final Long currentHour = DateUtil.startOfHour(SystemInfo.getCurrentTimeMillis());

		// Runs are blocked once more than five reported runs are recorded for the current hour,
		// i.e. from the sixth on.
		if(hourlyRunCounts.containsKey(currentHour) && hourlyRunCounts.get(currentHour) > maxRunsPerHour) {
			return false;
		}

		long bytes = 0;

		bytes += present.rxBytes - past.rxBytes;
		bytes += present.txBytes - past.txBytes;

		return bytes > minSignificantTrafficBytes;
	}


	private void scheduleNextSample() {
		// The one-shot delay is rescheduled by each tick, so ticks never overlap.
		samplerTask = Schedulers.computationThread().schedule(new Runnable() {
			@Override
			public void run() {
				sampleTick();
			}
		}, sampleIntervalMillis, TimeUnit.MILLISECONDS);
	}


	private void sampleTick() {
		state = State.RUNNING;

		// Tick samples keep TrafficSample defaults: cellInfo is null and appTraffic is empty, so
		// signal and per-app sections skip them, but the default networkState and empty
		// operatorName let network info include them.
		final TrafficSample snapshot = takeSnapshot();
		addSample(snapshot);

		// Compares the current value of getElapsedRealtime with the one stored at start, not the
		// difference between two clock readings. The run stops once that gap exceeds
		// checkSystemTimeIntervalMillis.
		final long runDuration = Math.abs(SystemInfo.getElapsedRealtime() - runStartTime);

		// stop builds the report; no further tick is scheduled.
		if(runDuration > checkSystemTimeIntervalMillis) {
			stop();
		} else {
			scheduleNextSample();
		}
	}

	private TrafficSample takeSnapshot() {
		TrafficSample sample = new TrafficSample();

		// TrafficStats totals are device-wide cumulative counters, so only differences between
		// samples carry meaning.
		sample.timestamp = SystemInfo.getCurrentTimeMillis();
		sample.rxBytes = TrafficStats.getTotalRxBytes();
		sample.txBytes = TrafficStats.getTotalTxBytes();

		return sample;
	}

	@Override
	public void onCellLocationChanged(CellState cs) {
		// Cell states without data support are dropped, so networkState keeps the last
		// data-capable one.
		if(cs.supportsNetworkType(CellRecord.NetworkType.DATA)) {
			this.networkState = cs;
		}
		// The roaming field is later stored as networkRoaming in each full sample.
		roaming = NetworkUtil.isRoaming();
	}

	@Override
	public void onSignalStrengthChanged(CellSignal cs) {
		if(cs.supportsNetworkType(CellRecord.NetworkType.DATA)) {
			this.signalInfo = cs;
		}
	}

	@Override
	public void onCellInfoChanged(CellRecord cs) {
	}

	private TrafficSample createFullSample() {
		final TrafficSample snapshot = takeSnapshot();

		snapshot.appTraffic = appTrafficCollector.buildUsageMap();
		snapshot.roaming = NetworkUtil.isDataRoaming(false);
		// networkRoaming takes the value of the roaming field, while roaming comes from
		// isDataRoaming.
		snapshot.networkRoaming = roaming;

		// An empty string rather than null keeps this sample eligible for appendSignalInfo.
		snapshot.cellInfo = signalInfo != null ? signalInfo.toLogString() : "";
		snapshot.networkType = networkState.getRadioTypeId();
		snapshot.networkState = networkState;
		snapshot.operatorName = networkState.getNetworkInfo() != null ? networkState.getNetworkInfo().getOperatorName() : "";

		return snapshot;
	}

	private boolean roaming = false;

	private void appendSignalInfo(StringBuilder sb) {
		if(samples.isEmpty())
			return;

		// Keyed by timestamp, so samples from the same millisecond keep only the later one; with a
		// single entry, first and last are the same and it is appended twice.
		final TreeMap<Long, TrafficSample> sorted = new TreeMap<Long, TrafficSample>();

		for(TrafficSample s : samples)
			if(s.cellInfo != null)
				sorted.put(s.timestamp, s);

		if(sorted.isEmpty())
			return;

		appendSignalEntry(sb, sorted.firstEntry());
		appendSignalEntry(sb, sorted.lastEntry());
	}

	private void appendSignalEntry(StringBuilder sb, Map.Entry<Long, TrafficSample> e) {
		if(e == null)
			return;

		sb.append(e.getValue().cellInfo);
	}

	private void appendNetworkInfo(StringBuilder sb) {
		if(samples.isEmpty())
			return;

		final TreeMap<Long, TrafficSample> sorted = new TreeMap<Long, TrafficSample>();

		for(TrafficSample s : samples)
			if(s.networkState != null && s.operatorName != null)
				sorted.put(s.timestamp, s);

		if(sorted.isEmpty())
			return;

		appendNetworkEntry(sb, sorted.firstEntry());
		appendNetworkEntry(sb, sorted.lastEntry());
	}

	private void appendNetworkEntry(StringBuilder sb, Map.Entry<Long, TrafficSample> e) {
		if(e == null)
			return;

		sb.append("nwi{");

		// Field order is time|network state|operator|networkRoaming|network type|roaming, with
		// both flags written as 1 or 0.
		sb.append(DateUtil.formatTimestamp(e.getValue().timestamp)).append("|").append(e.getValue().networkState).append("|")
		.append(e.getValue().operatorName).append("|");

		if(e.getValue().networkRoaming) {
			sb.append("1");
		}
		else {
			sb.append("0");
		}

		sb.append("|");

		sb.append(e.getValue().networkType).append("|");

		sb.append(e.getValue().roaming ? "1" : "0");

		sb.append("}");
	}

	private void appendDetailedTraffic(StringBuilder sb, int sampleCount) {

		if(samples.isEmpty()) 
			return;
		
		ByteArrayOutputStream intervalBuffer = null;
		ByteArrayOutputStream rxBuffer = null;
		ByteArrayOutputStream txBuffer = null;

		DataOutputStream intervalOut = null;
		DataOutputStream rxOut = null;
		DataOutputStream txOut = null;

		try {

			sb.append("dt{");

			final TrafficSample first = samples.get(0);
			sb.append(DateUtil.formatTimestamp(first.timestamp)).append("}");

			// Only the first sampleCount samples are written, giving sampleCount - 1 deltas. An
			// index of 0 or 1 yields empty columns.
			final int sz = sampleCount;

			intervalBuffer = new ByteArrayOutputStream(sz * 2);
			rxBuffer = new ByteArrayOutputStream(sz * 4);
			txBuffer = new ByteArrayOutputStream(sz * 4);

			intervalOut = new DataOutputStream(intervalBuffer);
			rxOut = new DataOutputStream(rxBuffer);
			txOut = new DataOutputStream(txBuffer);

			// Each row holds the change from the previous sample, so sz samples give sz - 1 rows.
			for(int i = 1; i < sz; i++) {
				long ts = samples.get(i).timestamp - samples.get(i - 1).timestamp;
				long rx = samples.get(i).rxBytes - samples.get(i - 1).rxBytes;
				long tx = samples.get(i).txBytes - samples.get(i - 1).txBytes;

				// writeShort keeps the low 16 bits of each interval and writeInt the low 32 bits
				// of each byte delta.
				intervalOut.writeShort((int)ts);
				rxOut.writeInt((int)rx);
				txOut.writeInt((int)tx);
			}

			intervalOut.flush();
			rxOut.flush();
			txOut.flush();

			final DataTable table = new DataTable("DetailedBGT", sz, 0, 0);

			// Each column is the raw big-endian stream, Base64 encoded without line breaks so it
			// stays inside the text report.
			table.addColumn("Timestamp", "ms", "ui16", Base64.encodeToString(intervalBuffer.toByteArray(), Base64.NO_WRAP));
			table.addColumn("Rx", "bytes", "i32", Base64.encodeToString(rxBuffer.toByteArray(), Base64.NO_WRAP));
			table.addColumn("Tx", "bytes", "i32", Base64.encodeToString(txBuffer.toByteArray(), Base64.NO_WRAP));

			table.appendTo(sb);
		} catch (Exception x) {
			TMCoreMediator.reportException(x);
		} finally {

			// Closing happens in finally so the streams are released even when encoding or the
			// table fails.
			DataCodec.closeQuietly(intervalBuffer);
			DataCodec.closeQuietly(rxBuffer);
			DataCodec.closeQuietly(txBuffer);
			DataCodec.closeQuietly(intervalOut);
			DataCodec.closeQuietly(rxOut);
			DataCodec.closeQuietly(txOut);

		}
	}

	private void appendPerAppSamples(StringBuilder sb) {
		if(samples.isEmpty()) 
			return;

		final TreeMap<Long, TrafficSample> sorted = new TreeMap<Long, TrafficSample>();

		for(TrafficSample s : samples)
			if(s.appTraffic != null && s.appTraffic.isEmpty() == false)
				sorted.put(s.timestamp, s);

		// At least two samples with app data are needed; in a normal run these are the start and
		// stop full samples.
		if(sorted.size() <= 1)
			return;

		// The earliest and latest samples with app data frame the growth used to pick one app.
		final TrafficSample start = sorted.firstEntry().getValue();
		final TrafficSample end = sorted.lastEntry().getValue();

		final Integer uid = findTopConsumerUid(start, end);

		if(uid == null)
			return;

		appendAppEntry(sb, start, uid);
		appendAppEntry(sb, end, uid);
	}

	private Integer findTopConsumerUid(TrafficSample start, TrafficSample end) {

		// Starting at zero means only an app with positive growth is chosen; uids absent from the
		// start sample are skipped, and null comes back when none grew.
		long max = 0;
		Integer uid = null;

		for(Map.Entry<Integer, UidUsage> e : end.appTraffic.entrySet()) {

			if(start.appTraffic.containsKey(e.getKey()) == false)
				continue;

			final UidUsage startUsage = start.appTraffic.get(e.getKey());
			final long growth = (e.getValue().rxBytes - startUsage.rxBytes) + (e.getValue().txBytes - startUsage.txBytes);

			if(growth > max) {
				uid = e.getKey();
				max = growth;
			}
		}

		return uid;
	}

	private void appendAppEntry(StringBuilder sb, TrafficSample sample, int uid) {

		if(samples.isEmpty()) 
			return;

		final PackageInfoProvider pi = ServiceRegistry.getPackageInfoProvider();

		if(pi == null)
			return;

		// The matching closing brace is appended in finally, so app{ stays balanced even when
		// writing fails.
		sb.append("app{");

		ByteArrayOutputStream nameBuffer = null;
		ByteArrayOutputStream rxBuffer = null;
		ByteArrayOutputStream txBuffer = null;

		DataOutputStream nameOut = null;
		DataOutputStream rxOut = null;
		DataOutputStream txOut = null;

		try {
			final int n = samples.size();

			nameBuffer = new ByteArrayOutputStream();
			rxBuffer = new ByteArrayOutputStream(n * 4); 
			txBuffer = new ByteArrayOutputStream(n * 4);

			nameOut = new DataOutputStream(nameBuffer);
			rxOut = new DataOutputStream(rxBuffer);
			txOut = new DataOutputStream(txBuffer);

			sb.append("dt{");

			sb.append(DateUtil.formatTimestamp(sample.timestamp)).append("}");

			int entries = 0;

			if(sample.appTraffic != null) {
				entries = sample.appTraffic.size();

				// Only the chosen uid gets a row, written as its escaped type name with its
				// cumulative rx and tx bytes at this sample.
				if(sample.appTraffic.containsKey(uid)) {

					final UidUsage usage = sample.appTraffic.get(uid);
					nameOut.writeUTF(ReportBuilder.escapeBraces(TrafficTypes.getTypeName(pi.getPackageNameForUid(usage.uid), usage.uid)));
					rxOut.writeInt((int)usage.rxBytes);
					txOut.writeInt((int)usage.txBytes);
				}
			}

			nameOut.flush();
			rxOut.flush();
			txOut.flush();

			if(entries > 0) {

				final DataTable table = new DataTable("DetailedBGT_Apps", entries, 0, 0);

				table.addColumn("PackageName", "", "utf8", Base64.encodeToString(nameBuffer.toByteArray(), Base64.NO_WRAP));
				table.addColumn("Rx", "bytes", "i32", Base64.encodeToString(rxBuffer.toByteArray(), Base64.NO_WRAP));
				table.addColumn("Tx", "bytes", "i32", Base64.encodeToString(txBuffer.toByteArray(), Base64.NO_WRAP));

				table.appendTo(sb);
			}
		} catch (Exception x) {
			TMCoreMediator.reportException(x);
		} finally {
			sb.append("}");

			DataCodec.closeQuietly(nameBuffer);
			DataCodec.closeQuietly(rxBuffer);
			DataCodec.closeQuietly(txBuffer);
			DataCodec.closeQuietly(nameOut);
			DataCodec.closeQuietly(rxOut);
			DataCodec.closeQuietly(txOut);
		}
	}

}
