/*
 * Contract for traffic trackers: report appending, per-day counters, app filters, flags,
 * activation and lifecycle, on top of TrafficSource and Persistable.
 */
package com.tm.x.usage;

import com.tm.common.DataHelper;
import com.tm.common.Persistable;
import com.tm.trace.TrafficCounters;
import com.tm.wifi.TrafficSource;

import java.util.ArrayList;
import java.util.Calendar;

public interface UsageTracker extends TrafficSource, Persistable {

	TrafficCounters getUsageForDay(Calendar day);

	void setFlag(int flagKey, boolean flagValue);

	void appendReport(StringBuilder data);

	void setAppFilter(ArrayList<Integer> uids, long taskId, boolean nosystem);

	void setActive(boolean active);

	void setNetworkInfo(DataHelper meter);

	void flush();

	void start();
}
