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
	private Boolean signal;
	private List<TrafficSample> samples;
	private TransferWindow window;
	private CellState activeEvent;
	private boolean roaming;
	private int idleTicks;
	private int unchangedTicks;
	public boolean enabled;
	private long lastRx;
	private long lastTx;
	private CellSignal wifiEvent;

	public BandwidthMonitor() {
		this.sampler = null;
		this.samples = new ArrayList<TrafficSample>();
		this.window = new TransferWindow(getTag());
		this.activeEvent = null;
		this.roaming = false;
		this.idleTicks = 0;
		this.unchangedTicks = 0;
		this.enabled = true;
		this.lastRx = 0;
		this.lastTx = 0;
		this.wifiEvent = null;
		this.signal = null;
		sampler = new BackgroundTrafficSampler();
		TMCoreMediator.getInstance().getNetworkMonitor().addCellInfoListener(this);
	}

	public void setSignal(Boolean signal) {
		this.signal = signal;
	}

	public static boolean isAvailable() {
		return TMCoreMediator.getConfiguration().isAppsBgtput();
	}

	@Override
	public void onCellLocationChanged(CellState activeEvent) {
		if (activeEvent.supportsNetworkType(CellRecord.NetworkType.DATA)) {
			this.activeEvent = activeEvent;
		}
		this.roaming = NetworkUtil.isRoaming();
	}

	@Override
	public void onSignalStrengthChanged(CellSignal event) {
		if (event.supportsNetworkType(CellRecord.NetworkType.DATA)) {
			this.wifiEvent = event;
		}
	}

	@Override
	public void onCellInfoChanged(CellRecord event) {
	}

	public void resetCounters() {

		this.idleTicks = 0;
		this.unchangedTicks = 0;
	}

	public void pause() {

		if (isAvailable()) {
			this.enabled = false;
			this.idleTicks = 0;
			this.unchangedTicks = 0;
			this.sampler.suspend();
			this.window.flushUsage();
		}
	}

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

	public boolean tick() {

		// After 30 ticks without reset, or with no data cell seen yet, monitoring resumes and
		// false stops the ticking.
		if (this.idleTicks >= 30 || this.activeEvent == null) {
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

	public void sampleIfDue() {
		// At 20 ticks the window is flushed instead of sampled. More than 4 ticks with no byte
		// change also forces a flush.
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
		this.idleTicks++;
		long totalRx = TrafficStats.getTotalRxBytes();
		long totalTx = TrafficStats.getTotalTxBytes();
		// When the totals have not changed, no sample is created and only the unchanged count
		// grows.
		if (totalRx == this.lastRx && totalTx == this.lastTx) {
			this.unchangedTicks++;
			return;
		}
		TrafficSample sample = new TrafficSample();
		sample.timestamp = SystemInfo.getCurrentTimeMillis();
		sample.rxBytes = totalRx;
		sample.txBytes = totalTx;
		sample.roaming = NetworkUtil.isDataRoaming(false);
		sample.networkState = activeEvent;
		sample.operatorName = activeEvent != null ? activeEvent
				.getNetworkInfo().getOperatorName() : "";
		sample.dataEnabled = this.roaming;
		sample.cellInfo = wifiEvent != null ? wifiEvent.toLogString() : "";
		sample.sequence = wifiEvent != null ? wifiEvent.getTimestamp() : 0;
		sample.networkType = activeEvent != null ? activeEvent
				.getRadioTypeId() : 0;
		sample.index = ServiceRegistry.getAudioApi()
				.getMode();
		sample.screenOn = signal;
		this.window.addSample(sample);
		this.samples.add(sample);
		this.updatePeaks();
		this.lastRx = totalRx;
		this.lastTx = totalTx;
	}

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
			// Index 0 stays zero, and each interval fills only its dominant direction, leaving
			// zero in the other array.
			for (int i = length - 1; i > 0; i--) {
				TrafficSample A = this.samples.get(i);
				TrafficSample B = this.samples.get(i - 1);
				long delta = A.timestamp - B.timestamp;
				if (delta > 0) {
					boolean is_download = A.rxBytes - B.rxBytes > A.txBytes
							- B.txBytes;
					if (is_download) {
						rxRates[i] = (int) ((A.rxBytes - B.rxBytes) * 8 / delta);
					} else {
						txRates[i] = (int) ((A.txBytes - B.txBytes) * 8 / delta);
					}
				}
			}
			Arrays.sort(rxRates);
			Arrays.sort(txRates);
			// After sorting, the last element is the highest rate.
			long maxRx = rxRates[rxRates.length - 1];
			long maxTx = txRates[txRates.length - 1];
			/* Transfer dominant flow */
			boolean isDownload = last.rxBytes - first.rxBytes > last.txBytes
					- first.txBytes;
			// The receive peak is sent only when the whole span is download-dominant; otherwise a
			// positive transmit peak is sent.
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
		TMCoreMediator.getEventQueue().notifySampleStart(maxRx);
	}

	private static void sendTxRate(long maxTx) {
		TMCoreMediator.getEventQueue().notifySampleStop(maxTx);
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
