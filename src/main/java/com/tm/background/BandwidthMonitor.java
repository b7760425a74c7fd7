/*
 * Samples device-wide TrafficStats byte totals and tags each sample with the latest data cell
 * state, signal, roaming, audio mode and screen flag. Each sample goes both to a TransferWindow,
 * which groups bursts for later analysis, and to a local list, from which peak rx/tx bit rates are
 * sent to the event queue. The cell callbacks, registered in the constructor, keep dataCellState
 * and dataSignal current. idleTicks and unchangedTicks count samples taken and unchanged readings
 * since the last reset. tick and sampleIfDue use these counters to decide when to flush the window
 * or call resume.
 */
package com.tm.background;

import android.net.TrafficStats;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.config.ReportSource;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.monitor.CellInfoListener;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.signal.CellSignal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BandwidthMonitor implements ReportSource, CellInfoListener {
	private BackgroundTrafficSampler sampler;
	private Boolean screenOn;
	private List<TrafficSample> samples;
	private TransferWindow window;
	private CellState dataCellState;
	private boolean roaming;
	private int idleTicks;
	private int unchangedTicks;
	public boolean enabled;
	private long lastRx;
	private long lastTx;
	private CellSignal dataSignal;

	public BandwidthMonitor() {
		this.sampler = null;
		this.samples = new ArrayList<TrafficSample>();
		// The window is given this monitor's tag, so its analyses are sent under the same payload
		// tag as reportWindow.
		this.window = new TransferWindow(getTag());
		this.dataCellState = null;
		this.roaming = false;
		this.idleTicks = 0;
		this.unchangedTicks = 0;
		this.enabled = true;
		this.lastRx = 0;
		this.lastTx = 0;
		this.dataSignal = null;
		this.screenOn = null;
		sampler = new BackgroundTrafficSampler();
		// Until a data-capable cell state arrives through this registration, dataCellState stays
		// null and tick resumes and returns false on every call.
		TMCoreMediator.getInstance().getNetworkMonitor().addCellInfoListener(this);
	}

	public void setScreenOn(Boolean screenOn) {
		this.screenOn = screenOn;
	}

	public static boolean isAvailable() {
		return TMCoreMediator.getConfiguration().isAppsBgtput();
	}

	@Override
	public void onCellLocationChanged(CellState state) {
		// Only data-capable states replace dataCellState, but the roaming flag is refreshed on
		// every location change.
		if (state.supportsNetworkType(CellRecord.NetworkType.DATA)) {
			this.dataCellState = state;
		}
		this.roaming = NetworkUtil.isRoaming();
	}

	@Override
	public void onSignalStrengthChanged(CellSignal event) {
		if (event.supportsNetworkType(CellRecord.NetworkType.DATA)) {
			this.dataSignal = event;
		}
	}

	@Override
	public void onCellInfoChanged(CellRecord event) {
	}

	public void resetCounters() {

		this.idleTicks = 0;
		this.unchangedTicks = 0;
	}

	/**
	 * Only acts when the configuration flag is set. It clears both counters, suspends the sampler
	 * and refreshes the window's tracked apps so that later usage maps cover the apps running now.
	 */
	public void pause() {

		if (isAvailable()) {
			this.enabled = false;
			this.idleTicks = 0;
			this.unchangedTicks = 0;
			this.sampler.suspend();
			this.window.refreshTrackedApps();
		}
	}

	/**
	 * The order is: stop the sampler, then flush the window (which starts an analysis thread if it
	 * holds three or more samples), then send the sampler's section. Any exception is reported
	 * rather than thrown.
	 */
	public void resume() {
		try {
			this.enabled = true;
			this.sampler.stop();
			this.flushWindow();
			this.reportWindow();
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}
	}

	private void flushWindow() {
		this.window.flushWindow();
	}

	private void reportWindow() {
		if (isAvailable()) {
			StringBuilder builder = new StringBuilder();
			this.sampler.appendBackgroundSection(builder);
			TMCoreMediator.getInstance().sendPayload(getTag(), builder.toString());
		}
	}

	/**
	 * Returns false after resuming once 30 samples have been taken since the last reset, or when
	 * no data cell state is known. Otherwise it samples and returns true.
	 */
	public boolean tick() {

		if (this.idleTicks >= 30 || this.dataCellState == null) {
			this.resume();
			return false;
		}

		this.takeSample();

		/* Check if traffic monitor should be started */
		if (this.sampler.hasSignificantTraffic()) {
			this.sampler.start();
		}

		return true;
	}

	/**
	 * At 20 idle ticks the window is flushed instead of sampled. Once more than 4 readings in a
	 * row were unchanged (the fifth), it flushes and clears both counters.
	 */
	public void sampleIfDue() {
		if (this.idleTicks >= 20) {
			this.flushWindow();
			this.idleTicks = 0;
		} else {
			this.takeSample();
		}
		if (this.unchangedTicks > 4) {
			this.flushWindow();
			this.idleTicks = 0;
			this.unchangedTicks = 0;
		}
	}

	private void takeSample() {

		this.enabled = false;
		// idleTicks grows on every call, including calls that find unchanged totals and record
		// nothing.
		this.idleTicks++;
		long totalRx = TrafficStats.getTotalRxBytes();
		long totalTx = TrafficStats.getTotalTxBytes();
		// Unchanged totals add no sample, so the window and the peak list see only readings that
		// moved. lastRx and lastTx advance only after a sample is recorded.
		if (totalRx == this.lastRx && totalTx == this.lastTx) {
			this.unchangedTicks++;
			return;
		}
		TrafficSample sample = new TrafficSample();
		sample.timestamp = SystemInfo.getCurrentTimeMillis();
		sample.rxBytes = totalRx;
		sample.txBytes = totalTx;
		sample.roaming = NetworkUtil.isDataRoaming(false);
		sample.networkState = dataCellState;
		// Without a data cell state, the operator and radio type fall back to "" and 0.
		sample.operatorName = dataCellState != null ? dataCellState
				.getNetworkInfo().getOperatorName() : "";
		sample.networkRoaming = this.roaming;
		sample.cellInfo = dataSignal != null ? dataSignal.toLogString() : "";
		sample.signalTime = dataSignal != null ? dataSignal.getTimestamp() : 0;
		sample.networkType = dataCellState != null ? dataCellState
				.getRadioTypeId() : 0;
		sample.audioMode = ServiceRegistry.getAudioApi()
				.getMode();
		sample.screenOn = screenOn;
		this.window.addSample(sample);
		this.samples.add(sample);
		this.updatePeaks();
		this.lastRx = totalRx;
		this.lastTx = totalTx;
	}

	/**
	 * Evaluates the list only once its first and last samples are more than 20 s apart. Each
	 * interval's bytes*8/ms rate goes into the rx or tx array depending on which direction grew
	 * more. Example: 250,000 rx bytes over 1,000 ms gives 2,000, stored in rxRates. Index 0 and
	 * intervals of the other direction stay 0.
	 */
	private void updatePeaks() {
		/* Check if there are enough samples */
		if (this.samples.size() < 2) {
			return;
		}
		/* Look at first and last sample */
		TrafficSample first = this.samples.get(0);
		TrafficSample last = this.samples.get(this.samples.size() - 1);
		/* If it needs a reset */
		if (first.timestamp == 0) {
			this.samples.clear();
			return;
		}
		/* Evaluate once more than 20 seconds are covered */
		if (last.timestamp - first.timestamp > 20000) {
			int length = this.samples.size();
			int rxRates[] = new int[length];
			int txRates[] = new int[length];
			// Iterates down to 1 because each index is paired with its predecessor.
			for (int i = length - 1; i > 0; i--) {
				TrafficSample current = this.samples.get(i);
				TrafficSample previous = this.samples.get(i - 1);
				long delta = current.timestamp - previous.timestamp;
				if (delta > 0) {
					boolean is_download = current.rxBytes - previous.rxBytes > current.txBytes
							- previous.txBytes;
					if (is_download) {
						rxRates[i] = (int) ((current.rxBytes - previous.rxBytes) * 8 / delta);
					} else {
						txRates[i] = (int) ((current.txBytes - previous.txBytes) * 8 / delta);
					}
				}
			}
			Arrays.sort(rxRates);
			Arrays.sort(txRates);
			// After the ascending sort, the last element of each array is its maximum.
			long maxRx = rxRates[rxRates.length - 1];
			long maxTx = txRates[txRates.length - 1];
			/* Transfer dominant flow */
			boolean isDownload = last.rxBytes - first.rxBytes > last.txBytes
					- first.txBytes;
			// The direction that dominates the whole span decides which peak is sent. If rx
			// dominates but no rx peak is positive, a positive tx peak is sent instead. Nothing is
			// sent when both are zero.
			if (maxRx > 0 && isDownload) {
				sendRxRate(maxRx);
			} else if (maxTx > 0) {
				sendTxRate(maxTx);
			}
			this.samples.clear();
			/* Remember last analyzed traffic sample */
			this.samples.add(last);
		}
	}


	private static void sendRxRate(long maxRx) {
		TMCoreMediator.getEventQueue().notifyRxPeakRate(maxRx);
	}

	private static void sendTxRate(long maxTx) {
		TMCoreMediator.getEventQueue().notifyTxPeakRate(maxTx);
	}

	@Override
	public String getTag() {
		return "BGT";
	}

	@Override
	public String getVersion() {
		return "version{11}";
	}

	@Override
	public ReportSource.MessageHeader getMetadata() {
		return null;
	}
}
