/*
 * Adds mobile rx/tx byte deltas to per-hour counters, keyed by the current data connection state.
 * When traffic arrives on a different day-of-year than the last recorded traffic, the day's map is
 * pushed onto the history stack with that last time. appendReport writes the current day, then
 * pops every stored day, giving for each hour only the state with the heaviest counter. The cell
 * callback mutates currentKey in place, while usageFor stores copies as map keys.
 */
package com.tm.background;

import android.net.TrafficStats;
import android.util.Pair;
import android.util.SparseArray;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.common.ConnectionState;
import com.tm.common.DateUtil;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.TelephonyProvider;
import com.tm.monitor.CellInfoListener;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.signal.CellSignal;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Stack;

/**
 * Captures mobile data usage per hour of day and connection state.
 *
 * Usage of past days is kept on a stack and discarded once reported.
 */
public class HourlyDataUsage implements CellInfoListener {

	private final TelephonyProvider telephony;
	HashMap<ConnectionState, SparseArray<TrafficCounter>> usage;
	Stack<Pair<Long, HashMap<ConnectionState, SparseArray<TrafficCounter>>>> history;
	/* Tracks traffic changes */
	long rxBase;
	long txBase;
	ConnectionState currentKey;
	private GregorianCalendar nowCal;
	private GregorianCalendar lastCal;

	public HourlyDataUsage() {
		this.usage = new HashMap<ConnectionState, SparseArray<TrafficCounter>>();
		this.history = new Stack<Pair<Long, HashMap<ConnectionState, SparseArray<TrafficCounter>>>>();
		this.rxBase = 0L;
		this.txBase = 0L;
		// Starting from the current totals means the first sample counts only traffic since
		// construction.
		this.rxBase = TrafficStats.getMobileRxBytes();
		this.txBase = TrafficStats.getMobileTxBytes();
		this.telephony = ServiceRegistry.getSimApi();
		// This single instance is updated in place by onCellLocationChanged and is never itself
		// stored as a map key.
		currentKey = new ConnectionState();
		this.nowCal = new GregorianCalendar();
		this.lastCal = new GregorianCalendar();
		TMCoreMediator.getInstance().getNetworkMonitor().addCellInfoListener(this);
	}

	@Override
	public void onSignalStrengthChanged(CellSignal signal) {
	}

	@Override
	public void onCellInfoChanged(CellRecord record) {
	}

	@Override
	public void onCellLocationChanged(CellState state) {
		try {
			/* Only listen to data network states */
			if (state.supportsNetworkType(CellRecord.NetworkType.DATA)) {
				currentKey.update(state, NetworkUtil.isRoaming());
			}
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}
	}

	/**
	 * Takes the deltas since the previous call and adds them to the counter for the current hour
	 * under the current state, but only when either delta is positive. Example: rxBase 1,000 and a
	 * current total of 1,500 at 14:20 add 500 to hour 14. The bases are re-read on every call,
	 * with or without traffic.
	 */
	public void sampleTraffic(int reserved) {
		try {
			long rxDelta = TrafficStats.getMobileRxBytes() - rxBase;
			long txDelta = TrafficStats.getMobileTxBytes() - txBase;
			nowCal.setTimeInMillis(SystemInfo.getCurrentTimeMillis());
			if (rxDelta > 0 || txDelta > 0) {
				// Rotation has to happen before the lookup so that the first traffic of a new day
				// lands in the fresh map.
				rotateIfNewDay();
				SparseArray<TrafficCounter> lookup = usageFor(currentKey);
				// HOUR_OF_DAY runs 0-23, matching the hour loop in appendHourlyPeaks.
				Integer key = nowCal.get(GregorianCalendar.HOUR_OF_DAY);
				TrafficCounter counter = lookup.get(key);
				if (counter == null) {
					counter = new TrafficCounter();
					lookup.put(key, counter);
				}
				lookup.get(key).rxBytes += rxDelta;
				lookup.get(key).txBytes += txDelta;
				// lastCal advances only when traffic is counted, so a rotation stamps the pushed
				// day with its last active time.
				lastCal.setTimeInMillis(nowCal.getTimeInMillis());
			}
			rxBase = TrafficStats.getMobileRxBytes();
			txBase = TrafficStats.getMobileTxBytes();
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}
	}

	/**
	 * Writes nothing when the current day has no usage, even if history holds days. Otherwise the
	 * layout is BGCT{v{3}e{dt{now}hours}e{dt{day}hours}...}, with stored days popped newest first.
	 * Afterwards both the current map and the stack are empty.
	 */
	public void appendReport(StringBuilder builder) {
		if (builder == null || usage.size() == 0) {
			return;
		}
		builder.append("BGCT{").append("v{").append(3).append("}");
		builder.append("e{").append("dt{")
				.append(DateUtil.formatTimestamp(SystemInfo.getCurrentTimeMillis()))
				.append("}");
		appendHourlyPeaks(builder, usage);
		builder.append("}");
		/* Append the stored past days */
		while (history.isEmpty() == false) {
			Pair<Long, HashMap<ConnectionState, SparseArray<TrafficCounter>>> bin = history
					.pop();
			builder.append("e{").append("dt{")
					.append(DateUtil.formatTimestamp(bin.first)).append("}");
			appendHourlyPeaks(builder, bin.second);
			builder.append("}");
		}

		builder.append("}");
		/* Discard the current usage once reported */
		this.usage.clear();
	}

	/* If the new day has changed */
	private void rotateIfNewDay() {
		// Only the day-of-year field is compared between the two calendars.
		if (nowCal.get(Calendar.DAY_OF_YEAR) != lastCal
				.get(Calendar.DAY_OF_YEAR)) {
			Pair<Long, HashMap<ConnectionState, SparseArray<TrafficCounter>>> bin = new Pair<Long, HashMap<ConnectionState, SparseArray<TrafficCounter>>>(
					lastCal.getTimeInMillis(), usage);
			history.push(bin);
			this.usage = new HashMap<ConnectionState, SparseArray<TrafficCounter>>();
		}
	}

	/**
	 * Relies on ConnectionState equality as a HashMap key. A new state gets a copied key, so later
	 * in-place updates of currentKey do not alter keys already in the map.
	 */
	private SparseArray<TrafficCounter> usageFor(ConnectionState state) {
		SparseArray<TrafficCounter> retval = usage.get(state);
		if (retval != null) {
			return retval;
		}
		/* Save a copy to avoid interference caused by object references */
		ConnectionState backup = new ConnectionState();
		backup.copyFrom(state);
		/* New record for the day */
		retval = new SparseArray<TrafficCounter>();
		usage.put(backup, retval);
		return retval;
	}

	/**
	 * For each hour 0-23, picks the state whose counter is heaviest according to isHeavierThan,
	 * starting from the first non-null counter found. Hours with no counter in any state are
	 * omitted. Each written hour looks like e{h{14}t{rx#tx}c{state}}.
	 */
	private void appendHourlyPeaks(StringBuilder builder,
			HashMap<ConnectionState, SparseArray<TrafficCounter>> record) {
		for (int i = 0; i < 24; i++) {
			/* Append with state where traffic was heaviest than other states */
			TrafficCounter maximum = null;
			ConnectionState maxState = null;
			for (ConnectionState state : record.keySet()) {
				TrafficCounter current = record.get(state).get(i);
				if ((maximum == null && current != null)
						|| (current != null && current.isHeavierThan(maximum))) {
					maximum = current;
					maxState = state;
				}
			}
			if (maximum != null && maxState != null) {
				builder.append("e{").append("h{")
						.append(i).append("}");
				builder.append("t{")
						.append(maximum.rxBytes).append("#")
						.append(maximum.txBytes).append("}");
				builder.append("c{")
						.append(maxState.toString()).append("}");
				builder.append("}");
			}
		}
	}
}
