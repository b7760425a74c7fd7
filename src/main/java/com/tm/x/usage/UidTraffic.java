/*
 * Keeps the network usage history of one UID as a synchronized list of usage buckets plus three
 * Hashtables of aggregated counts: wifi per day, mobile per day and per month. recordUsage feeds
 * the list from counter readings, and the last bucket is the one being extended. appendTo reports
 * buckets that are flagged or older than today as hex-encoded hour records, and each reported
 * bucket is folded into the aggregates by removeEntry before old aggregates are pruned. The stats
 * methods combine matching buckets with aggregates. store and loadFrom write and read the same
 * rows through DataHelper, and every walk over the list holds the list's lock.
 */
package com.tm.x.usage;

import android.content.Context;
import android.database.Cursor;

import com.tm.common.DataCodec;
import com.tm.common.DataHelper;
import com.tm.common.Logger;
import com.tm.common.TrafficTypes;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.PackageInfoProvider;
import com.tm.network.SystemInfo;
import com.tm.report.ReportBuilder;
import com.tm.usage.packages.PackageInfos;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class UidTraffic
{
	/**
	 * Writes the day{} header in appendTo as year, month and day digits, with the US locale so the
	 * digits do not depend on the device locale.
	 */
	private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);
	/**
	 * Ordered bucket history; the last element is the current bucket that recordUsage extends or
	 * closes, and iterating it needs synchronized(entries) because only single calls are
	 * synchronized.
	 */
	private final List<UsageBucket> entries;

	/**
	 * Daily wifi aggregates keyed by dayKey; store writes them with type 1.
	 */
	private final Hashtable<Integer, TrafficCounts> wifiAggregates;
	/**
	 * Daily mobile aggregates keyed by dayKey; store writes them with type 0.
	 */
	private final Hashtable<Integer, TrafficCounts> mobileAggregates;
	/**
	 * Monthly aggregates keyed by monthKey of the bucket's cycle month; store writes them with
	 * type 2.
	 */
	private final Hashtable<Integer, TrafficCounts> monthAggregates;

	private String appName;
	private int uid;
	private String packageName;
	public boolean hidden;
	public boolean packageResolved;
	public boolean labelResolved;
	public boolean uidAssigned;

	/**
	 * Builds a copy by calling copy() on each bucket while holding src's list lock, and clone() on
	 * each aggregate, so later changes to the copy's maps and list do not touch src's.
	 */
	UidTraffic(UidTraffic src)
	{
		entries = Collections.synchronizedList(new ArrayList<>(src.entries.size()));

		synchronized (src.entries)
		{
			for (UsageBucket entry : src.entries)
			{
				entries.add(entry.copy());
			}
		}

		wifiAggregates = new Hashtable<>(src.wifiAggregates.size());
		Enumeration<Integer> keys = src.wifiAggregates.keys();

		while (keys.hasMoreElements())
		{
			Integer key = keys.nextElement();
			wifiAggregates.put(key, (TrafficCounts) src.wifiAggregates.get(key).clone());
		}

		mobileAggregates = new Hashtable<>(src.mobileAggregates.size());
		keys = src.mobileAggregates.keys();

		while (keys.hasMoreElements())
		{
			Integer key = keys.nextElement();
			mobileAggregates.put(key, (TrafficCounts) src.mobileAggregates.get(key).clone());
		}

		monthAggregates = new Hashtable<>(src.monthAggregates.size());
		keys = src.monthAggregates.keys();

		while (keys.hasMoreElements())
		{
			Integer key = keys.nextElement();
			monthAggregates.put(key, (TrafficCounts) src.monthAggregates.get(key).clone());
		}

		this.hidden = src.hidden;
		this.uidAssigned = src.uidAssigned;
		this.labelResolved = src.labelResolved;
		this.packageName = src.packageName;
		this.packageResolved = src.packageResolved;
		this.appName = src.appName;
		this.uid = src.uid;
	}

	UidTraffic()
	{
		entries = Collections.synchronizedList(new ArrayList<>(10));
		wifiAggregates = new Hashtable<>(3);
		mobileAggregates = new Hashtable<>(3);
		monthAggregates = new Hashtable<>(2);
		appName = "";
		packageName = "";
		hidden = false;
		packageResolved = false;
		labelResolved = false;
		uidAssigned = false;
	}

	UidTraffic(int uid)
	{
		this();
		this.uid = uid;
	}

	/**
	 * The single name is used as both the package name and the app name until setNames or
	 * setContext replace them.
	 */
	UidTraffic(int uid, String name)
	{
		this(uid);
		this.appName = name;
		this.packageName = name;
	}

	public void setNames(String packageName, String appName)
	{
		this.packageName = packageName;
		this.appName = appName;
	}

	protected List<UsageBucket> getBuckets()
	{
		return entries;
	}

	public int getUid()
	{
		return uid;
	}

	public void setUid(int uid)
	{
		this.uid = uid;
	}

	/**
	 * Resolves display names in steps, where each later step overrides the earlier one:
	 * placeholder texts, then the description of a known traffic type, then the first package
	 * reported for the UID and its label. An exception is only logged and keeps whatever the
	 * earlier steps set.
	 */
	void setContext(Context context)
	{
		try
		{
			PackageInfoProvider pkgInfoProvider = ServiceRegistry.getPackageInfoProvider();
			packageName = "Package name unknown";
			appName = "[UID=" + uid + "] Application name unknown";

			if (TrafficTypes.isKnownType(uid))
			{
				packageResolved = true;
				appName = TrafficTypes.getTypeDescription(uid);
				labelResolved = true;
			}

			String[] packages = pkgInfoProvider.getPackagesForUid2(uid);

			// An empty array makes packages[0] throw, which the catch below logs, so the
			// placeholders stay.
			if ((packages != null))
			{
				packageName = packages[0];
				packageResolved = true;
				PackageInfos.ApplicationSummary pkgStats = pkgInfoProvider.getApplicationInfo(packages[0], 128);

				if ((pkgStats != null) && (pkgStats.label != null))
				{
					appName = pkgStats.label.toString();
					labelResolved = true;
				}
			}
		}
		catch (Exception e)
		{
			Logger.logDebug("RO.DataTrace", "updateTextData: " + e.toString());
		}
	}

	/**
	 * Returns the last entry of the UID usage history
	 */
	UsageBucket getTotalBucket()
	{
		// Null when the history is empty.
		UsageBucket tmpTraceEntry = null;
		if ((entries != null) && (entries.size() > 0))
		{
			tmpTraceEntry = entries.get(entries.size() - 1);
		}
		return tmpTraceEntry;
	}

	/**
	 * Appends an entry to the usage history
	 *
	 * @param item
	 * 		- the entry to append
	 */
	protected void addBucket(final UsageBucket item)
	{
		if (entries != null)
		{
			entries.add(item);
		}
	}

	/**
	 * Turns one counter reading into bucket updates and returns the condition bits, including any
	 * added here. For UIDs other than 1 the readings are running totals and the delta is taken
	 * against the current bucket's totals; for UID 1 they are already deltas. A non-zero condition
	 * closes the current bucket and starts a new one at now, while zero extends the current
	 * bucket.
	 */
	int recordUsage(long now, boolean mobile, long rxBytes, long txBytes, boolean roaming,
					int condition, CharSequence connectionId)
	{
		long ts = now;

		//switch values for specific UIDs
		if (uid == 5 || uid == 10 || uid == 7 || uid == 11)
		{
			long tmpSwitch = rxBytes;
			rxBytes = txBytes;
			txBytes = tmpSwitch;
		}

		int currentIdx = entries.size() - 1;
		UsageBucket current = null;
		long rxBytesDelta = 0;
		long txBytesDelta = 0;

		try
		{
			// The first reading only seeds a bucket with the readings; there is no earlier total
			// to take a delta from.
			if (currentIdx < 0)
			{
				entries.add(new UsageBucket(ts, rxBytes, txBytes, mobile, roaming));
			}
			else
			{
				current = entries.get(currentIdx);

				// for UID 1 the passed values are used as deltas and no totals are kept
				long rxTotal = 0;
				long txTotal = 0;
				rxBytesDelta = rxBytes;
				txBytesDelta = txBytes;

				if (uid != 1)
				{
					// With a stored rxTotal of 1000 and a reading of 1500, the delta is 500 and
					// the new total is 1500.
					rxBytesDelta = rxBytes - current.rxTotal;
					txBytesDelta = txBytes - current.txTotal;
					rxTotal = rxBytes;
					txTotal = txBytes;
				}

				// A reading below the stored total, in either direction, discards both deltas
				// instead of recording negative traffic.
				if ((rxBytesDelta < 0) || (txBytesDelta < 0))
				{
					rxBytesDelta = 0;
					txBytesDelta = 0;
				}

				// For UID 1 the bits come from comparing with the current bucket: 1 when the
				// mobile flag changed, 32 when roaming differs from its isWifi, 4 when a clock
				// hour boundary was crossed, else 2 when it started over 5 minutes ago or 8 when
				// it starts after now, and 16 when it is flagged.
				if (uid == 1)
				{
					if (mobile != current.mobile)
					{
						condition |= 1;
					}

					if (roaming != current.isWifi())
					{
						condition |= 32;
					}

					// Hours since the epoch are compared, so an endTime at xx:59 and a reading at
					// the next hour's :01 set bit 4 after only 2 minutes.
					int lastHour = (int) (current.endTime / (1000L * 60 * 60));
					int endHour = (int) (ts / (1000L * 60 * 60));

					if (endHour != lastHour)
					{
						condition |= 4;
					}
					else if ((ts - current.startTime) > (1000L * 60 * 5))
					{
						condition |= 2;
					}
					else if ((ts - current.startTime) < 0)
					{
						condition |= 8;
					}

					if ((current != null) && current.isRoaming())
					{
						condition |= 16;
					}
				}

				if (condition != 0)
				{
					if (current.isRoaming())
					{
						//roaming-entries will never change
					}
					else
					{
						// The pending delta goes into the bucket being closed only if there is
						// traffic and bit 16 is clear; flagged buckets are never changed.
						if (((rxBytesDelta > 0) || (txBytesDelta > 0)) && ((condition & 16) == 0))
						{
							// Active time grows by the gap since the last update, capped at 5
							// minutes: a 2-minute gap adds 120000 ms, a 12-minute gap adds 300000
							// ms.
							long diff = ts - current.endTime;
							if (diff < (1000 * 60 * 5))
							{
								current.usageTime += diff;
							}
							else
							{
								current.usageTime += (1000 * 60 * 5);
							}
							current.endTime = ts;
							current.rxBytes += rxBytesDelta;
							current.txBytes += txBytesDelta;
							current.rxTotal = rxTotal;
							current.txTotal = txTotal;
							if (!current.background)
							{
								current.count += 1;
							}
							current.background = true;

						}
						else if (uid == 1)
						{
							current.endTime = ts;
						}
					}

					// The new bucket starts at now with the current totals, which stay 0 for UID
					// 1.
					UsageBucket newTraceEntry = new UsageBucket(ts, rxTotal, txTotal, mobile, roaming);

					// For UIDs other than 1, a closing bucket without traffic is overwritten
					// rather than kept, so idle periods leave no empty buckets.
					if (!current.hasTraffic() && (uid != 1))
					{
						entries.set(currentIdx, newTraceEntry);
					}
					else
					{
						entries.add(newTraceEntry);
					}
				}
				else
				{
					// A flagged bucket is never extended, so even with no condition a new bucket
					// is started.
					if (current.isRoaming())
					{
						UsageBucket newTraceEntry = new UsageBucket(ts, rxTotal, txTotal, mobile, roaming);

						if ((uid != 1) && !current.hasTraffic())
						{
							entries.set(currentIdx, newTraceEntry);
						}
						else
						{
							entries.add(newTraceEntry);
						}
					}
					else
					{
						if (!current.hasTraffic() && (uid != 1))
						{
							// An empty bucket is restarted at its last update time, so its span
							// starts at the reading before the first traffic.
							current.startTime = current.endTime;
						}

						// count rises only when traffic follows an update without traffic:
						// traffic, traffic, none, traffic adds 2, because background stays true
						// while traffic flows.
						if ((rxBytesDelta > 0) || (txBytesDelta > 0))
						{
							long diff = ts - current.endTime;
							if (diff < (1000 * 60 * 5))
							{
								current.usageTime += diff;
							}
							else
							{
								current.usageTime += (1000 * 60 * 5);
							}
							if (!current.background)
							{
								current.count += 1;
							}
							current.background = true;
						}
						else
						{
							current.background = false;
						}

						current.endTime = ts;
						current.rxBytes += rxBytesDelta;
						current.txBytes += txBytesDelta;
						current.rxTotal = rxTotal;
						current.txTotal = txTotal;
					}
				}
			}
		}
		catch (Exception e)
		{
			// A failure is logged and the condition is still returned, so the caller sees the bits
			// even when the list was not updated.
			Logger.logExceptionWithMessage("RO.DataTrace", e,
					this.getClass().getSimpleName() + ".recordUsage: currentIdx=" + currentIdx + ", Entries.size=" + entries.size() + ", UID=" + uid);
		}

		return condition;
	}

	/**
	 * UIDs below 12, except 5 and 7, are always tracked. Others are tracked when a bucket has
	 * traffic and is flagged (for 5 and 7 any bucket with traffic will do), or else when this
	 * month's or last month's aggregate has counts.
	 */
	boolean isTracked()
	{
		if ((uid >= 12) || (uid == 5) || (uid == 7))
		{

			synchronized (entries)
			{
				for (UsageBucket entry : entries)
				{
					if ((!entry.isRoaming() && ((uid != 5) && (uid != 7))) || !entry.hasTraffic())
					{
						//not interesting
					}
					else
					{
						return true;
					}

				}
			}

			Calendar now = new GregorianCalendar();
			int key = monthKey(now);

			if (monthAggregates.containsKey(key) && monthAggregates.get(key).hasCounts())
			{
				return true;
			}

			// Calendar.add rolls January back into December of the previous year, so monthKey
			// gives the right previous-month key.
			now.add(Calendar.MONTH, -1);
			key = monthKey(now);

			return monthAggregates.containsKey(key) && monthAggregates.get(key).hasCounts();
		}

		return true;
	}

	String getName()
	{
		return packageName + "." + appName + " (" + uid + ")";
	}

	@Override
	public String toString()
	{
		String info = "";

		synchronized (entries)
		{
			for (UsageBucket entry : entries)
			{
				info = (entry.mobile ? (info + "   Mobile Traffic --") : (info + "   Wifi Traffic --"))
						+ "   StartTime: " + new Date(entry.startTime) +
						"   StopTime: " + new Date(entry.endTime) +
						"   RxBytes: " + entry.rxBytes +
						"   TxBytes: " + entry.txBytes +
						"   isCleaned: " + entry.isRoaming() +
						"   rxBytesUncleansed: " + entry.getRxSnapshot() +
						"   txBytesUncleansed: " + entry.getTxSnapshot() + "\n";
			}
		}

		return info;
	}

	/**
	 * Each day aggregate carries both mobile and wifi fields, so both maps are added field by
	 * field before the day's buckets are split by their mobile flag.
	 */
	com.tm.trace.TrafficCounters getUsageForDay(final Calendar day)
	{
		final com.tm.trace.TrafficCounters result = new com.tm.trace.TrafficCounters();
		final Integer key = dayKey(day);

		if (wifiAggregates.containsKey(key))
		{
			TrafficCounts tmp = wifiAggregates.get(key);
			result.mobileRx += tmp.mobileRx;
			result.mobileTx += tmp.mobileTx;
			result.wifiRx += tmp.wifiRx;
			result.wifiTx += tmp.wifiTx;
		}

		if (mobileAggregates.containsKey(key))
		{
			TrafficCounts tmp = mobileAggregates.get(key);
			result.mobileRx += tmp.mobileRx;
			result.mobileTx += tmp.mobileTx;
			result.wifiRx += tmp.wifiRx;
			result.wifiTx += tmp.wifiTx;
		}

		final Calendar entryCal = new GregorianCalendar();
		//add up all entries of the current day
		if (!entries.isEmpty())
		{
			synchronized (entries)
			{
				for (final UsageBucket entry : entries)
				{
					entryCal.setTimeInMillis(entry.startTime);

					final boolean isSameDay = entryCal.get(Calendar.DAY_OF_MONTH) == day.get(Calendar.DAY_OF_MONTH);

					if (isSameDay && entry.mobile)
					{
						result.mobileRx += entry.rxBytes;
						result.mobileTx += entry.txBytes;
					}
					else if (isSameDay)
					{
						result.wifiRx += entry.rxBytes;
						result.wifiTx += entry.txBytes;
					}
				}
			}
		}

		return result;
	}

	/**
	 * @param cycleDay
	 * 		- the day of month on which the current cycle starts
	 * @return the traffic of the app identified by <code>UID</code> during the current cycle
	 */
	UidStats getStats(final int cycleDay)
	{
		final GregorianCalendar today = new GregorianCalendar();
		final GregorianCalendar day = new GregorianCalendar();

		final UidStats result = new UidStats(uid, hidden, uidAssigned);

		synchronized (entries)
		{
			for (final UsageBucket entry : entries)
			{
				if (entry.sameCycle(cycleDay, today, day))
				{
					result.addRecord(entry);
				}
			}
		}
		final Calendar cal = new GregorianCalendar();

		// Before the cycle day the cycle began last month: with cycleDay 15 and today the 10th,
		// the previous month's key is used, matching the key removeEntry gets from
		// getCalendarForCycle.
		if (cal.get(Calendar.DAY_OF_MONTH) < cycleDay)
		{
			cal.add(Calendar.MONTH, -1);
		}
		final Integer key = monthKey(cal);
		if (monthAggregates.containsKey(key))
		{
			result.addCounters(monthAggregates.get(key));
		}
		return result;
	}

	/**
	 * @return the traffic of the app identified by <code>UID</code> during the current day
	 */
	UidStats getDayStats()
	{
		// Combines today's buckets with today's wifi and mobile day aggregates, all compared by
		// dayKey.
		final GregorianCalendar entryCal = new GregorianCalendar();
		final UidStats result = new UidStats(uid, hidden, uidAssigned);
		final int today = dayKey(new GregorianCalendar());

		synchronized (entries)
		{
			for (final UsageBucket entry : entries)
			{
				if (today == dayKey(entry.toCalendar(entryCal)))
				{
					result.addRecord(entry);
				}
			}
		}

		if (wifiAggregates.containsKey(today))
		{
			result.addCounters(wifiAggregates.get(today));
		}

		if (mobileAggregates.containsKey(today))
		{
			result.addCounters(mobileAggregates.get(today));
		}

		return result;
	}

	/**
	 * Only buckets lying wholly inside start..end count. Day aggregates are added for the day of
	 * start and for each step of one day while the step is still at or before end.
	 */
	UidStats getStats(long start, long end)
	{
		final UidStats result = new UidStats(uid, hidden, uidAssigned);
		Logger.logInfo("RO.Trace", "====================");

		synchronized (entries)
		{
			for (final UsageBucket entry : entries)
			{
				if (entry.startTime >= start && entry.endTime <= end)
				{
					result.addRecord(entry);
				}
			}
		}

		final Calendar cal = new GregorianCalendar();

		// With start at 22:00 on day D and end at 01:00 on D+2, the keys for D and D+1 are
		// visited, and then D+2 at 22:00 is past end.
		while (start <= end)
		{
			cal.setTimeInMillis(start);
			final Integer key = dayKey(cal);

			if (wifiAggregates.containsKey(key))
			{
				result.addCounters(wifiAggregates.get(key));
			}

			if (mobileAggregates.containsKey(key))
			{
				result.addCounters(mobileAggregates.get(key));
			}

			cal.add(Calendar.DAY_OF_YEAR, 1);
			start = cal.getTimeInMillis();

		}

		return result;
	}

	/**
	 * Removes daily aggregates older than 31 days and monthly aggregates
	 * older than 186 days.
	 */
	private void pruneOldAggregates()
	{
		// The cut-offs are 31 and 6*31 = 186 days before SystemInfo's current date, and they are
		// inclusive (<=). The comparison works because dayKey and monthKey grow with the date.
		long pruneDatesnMillis = SystemInfo.getCurrentDate().getTime();
		final Calendar monthAgo = new GregorianCalendar();
		final Calendar halfYearAgo = new GregorianCalendar();
		monthAgo.setTime(new Date(pruneDatesnMillis - (1000L * 60 * 60 * 24 * 31)));
		halfYearAgo.setTime(new Date(pruneDatesnMillis - (1000L * 60 * 60 * 24 * 31 * 6)));
		final int dayKey = dayKey(monthAgo);
		final int monthKey = monthKey(halfYearAgo);
		Enumeration<Integer> currKey = wifiAggregates.keys();

		while (currKey.hasMoreElements())
		{
			final Integer key = currKey.nextElement();

			if (key <= dayKey)
			{
				wifiAggregates.remove(key);
			}
		}

		currKey = mobileAggregates.keys();

		while (currKey.hasMoreElements())
		{
			final Integer key = currKey.nextElement();

			if (key <= dayKey)
			{
				mobileAggregates.remove(key);
			}
		}

		currKey = monthAggregates.keys();

		while (currKey.hasMoreElements())
		{
			final Integer key = currKey.nextElement();

			if (key <= monthKey)
			{
				monthAggregates.remove(key);
			}
		}
	}

	/**
	 * Folds one bucket into the day and month aggregates and then removes it from the list; a
	 * position out of range is ignored.
	 */
	private void removeEntry(final int pos, int cycleDay)
	{
		GregorianCalendar tmpC = new GregorianCalendar();
		Logger.logVerbose("RO.DataTrace", "removeEntry: UID=" + uid + ", idx: " + pos + ", size: " + entries.size());

		if ((pos < 0) || (pos >= entries.size()))
		{
			return;
		}

		try
		{
			UsageBucket entry = entries.get(pos);
			if (entry.hasTraffic()) //only save entries, that actually contain data
			{
				GregorianCalendar day = entry.toCalendar(tmpC);

				TrafficCounts dayEntry;
				TrafficCounts monthEntry;
				long diffRxBytes = 0;
				long diffTxBytes = 0;

				Integer key = dayKey(day);
				// The month key comes from the bucket's cycle calendar, so monthly totals group by
				// billing cycle as getStats(int) expects.
				Integer monthKey = monthKey(entry.getCalendarForCycle(cycleDay, day));

				// The day map is chosen by the wifi field, but addCounts is told about
				// entry.mobile, which picks the fields inside TrafficCounts.
				if (entry.wifi && wifiAggregates.containsKey(key))
				{
					dayEntry = wifiAggregates.get(key);
				}
				else if (!entry.wifi && mobileAggregates.containsKey(key))
				{
					dayEntry = mobileAggregates.get(key);
				}
				else
				{
					dayEntry = new TrafficCounts();
				}

				if (monthAggregates.containsKey(monthKey))
				{
					monthEntry = monthAggregates.get(monthKey);
				}
				else
				{
					monthEntry = new TrafficCounts();
				}

				// WARNING! check code logic three times before making any changes!
				if (entry.isRoaming())
				{
					diffRxBytes = entry.getRxBytes();
					diffTxBytes = entry.getTxBytes();
				}

				dayEntry.addCounts(diffRxBytes, diffTxBytes, entry.mobile);
				monthEntry.addCounts(diffRxBytes, diffTxBytes, entry.mobile);

				if (entry.wifi)
				{
					wifiAggregates.put(key, dayEntry);
				}
				else
				{
					mobileAggregates.put(key, dayEntry);
				}

				monthAggregates.put(monthKey, monthEntry);
			}
		}
		catch (final Exception e)
		{
			Logger.logExceptionWithMessage("RO.DataTrace", e, "TraceEntries.removeEntry - aggregate data");
		}

		// The bucket is removed even if the aggregation above failed, so it can be dropped without
		// being counted.
		try
		{
			entries.remove(pos);
		}
		catch (final Exception e)
		{
			Logger.logExceptionWithMessage("RO.DataTrace", e, "TraceEntries.removeEntry");
		}
	}

	/**
	 * Appends this UID's trace block to sb. Each pass picks a day holding a flagged or pre-today
	 * bucket and walks its hours from 23 to 0, encoding and removing the buckets that start in
	 * each hour, until no such bucket remains. Old aggregates are then pruned, and the header and
	 * trailer are written only if some hour produced output.
	 */
	void appendTo(StringBuilder sb, int cycleDay, PackageInfoProvider pkgInfoProvider)
	{
		final int TYPE_COUNT = 8;
		final long startNanos = SystemInfo.getNanoTime();

		final GregorianCalendar currDay = new GregorianCalendar();
		final GregorianCalendar day = new GregorianCalendar();
		// Local midnight of today; buckets starting before it are always reported.
		final long startOfToday = new GregorianCalendar(currDay.get(Calendar.YEAR), currDay.get(Calendar.MONTH), currDay.get(Calendar.DATE), 0, 0).getTimeInMillis();

		// indices 0-3 hold the values per connection type, indices 4-7 the matching deltas/counters
		long[] bytes = new long[TYPE_COUNT];
		long[] newbytes = new long[TYPE_COUNT];
		long[] usages = new long[TYPE_COUNT];
		byte[] bytesLength = new byte[TYPE_COUNT];
		byte[] usageLength = new byte[TYPE_COUNT];
		Formatter[] formatter = new Formatter[TYPE_COUNT];
		Formatter[] usageFormatter = new Formatter[TYPE_COUNT];
		StringBuilder usages_sb = new StringBuilder();

		final int countEntriesBefore = (entries == null) ? 0 : entries.size();
		int runCounter = 0;
		boolean traceHeaderWritten = false;

		while (true)
		{
			GregorianCalendar tmp = null;
			runCounter++;

			// Each pass normally removes a day's buckets, so 100 passes bounds the work if a
			// bucket is never removed.
			if (runCounter > 100)
			{
				// guard against an endless loop
				Logger.logDebug("RO.DataTrace", "toServerDataString: forced loop exit");
				break;
			}

			synchronized (entries)
			{
				for (final UsageBucket entry : entries)
				{
					// The scan stops at the first bucket that is flagged or starts before today,
					// and tmp gets a copy of the shared day calendar.
					if (entry.isRoaming())
					{
						tmp = (GregorianCalendar) day.clone();

						break;
					}
					if (entry.toCalendar(day).getTimeInMillis() < startOfToday)
					{
						tmp = (GregorianCalendar) day.clone();

						break;
					}
				}
			}

			if (tmp == null)
			{
				break;
			}

			final GregorianCalendar calDay = new GregorianCalendar(tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH), tmp.get(Calendar.DATE));
			// dayTS is the next midnight after the chosen day, the exclusive upper bound for its
			// buckets.
			final long dayTS = calDay.getTimeInMillis() + 1000L * 60 * 60 * 24;
			boolean printHeader = true;

			// Counting the hours down while removing counted buckets gives each bucket to its own
			// hour: one starting at 14:30 is before 15:00, so it is skipped at hour 15 and taken
			// at hour 14.
			for (byte hourOfDay = 23; hourOfDay >= 0; --hourOfDay)
			{
				for (int i = 0; i < TYPE_COUNT; i++)
				{
					bytes[i] = 0;
					newbytes[i] = 0;
					bytesLength[i] = 0;
				}

				for (int i = 0; i < TYPE_COUNT; i++)
				{
					usages[i] = 0;
					usageLength[i] = 0;
				}

				calDay.set(Calendar.HOUR_OF_DAY, hourOfDay);
				final long hourTS = calDay.getTimeInMillis();

				if (hourTS >= dayTS)
				{
					continue;
				}
				int utrCount = 0;
				int rxTxCount = 0;

				synchronized (entries)
				{
					// The walk goes backwards so that removeEntry(j) shifts only positions already
					// visited.
					for (int j = entries.size() - 1; j >= 0; --j)
					{
						final UsageBucket entry = entries.get(j);
						final long entryTS = entry.toCalendar(day).getTimeInMillis();

						if ((entryTS < hourTS) || (entryTS >= dayTS))
						{
							continue;
						}

						// only flagged entries and entries from before today are reported
						if (!(entry.isRoaming() || entryTS < startOfToday))
						{
							continue;
						}

						// The slot comes from the two flags: not mobile with isWifi is 0, not
						// mobile without it is 1, mobile with isWifi is 2, mobile without it is 3,
						// and slot+4 gets count and the deltas.
						if (entry.mobile)
						{
							if (entry.isWifi())
							{
								bytes[2] += entry.getRxBytes();
								newbytes[2] += entry.getTxBytes();
								usages[2] += entry.usageTime;
								usages[6] += entry.count;
								bytes[6] += entry.getRxDelta();
								newbytes[6] += entry.getTxDelta();

							}
							else
							{
								bytes[3] += entry.getRxBytes();
								newbytes[3] += entry.getTxBytes();
								usages[3] += entry.usageTime;
								usages[7] += entry.count;
								bytes[7] += entry.getRxDelta();
								newbytes[7] += entry.getTxDelta();
							}
						}
						else
						{
							if (entry.isWifi())
							{
								bytes[0] += entry.getRxBytes();
								newbytes[0] += entry.getTxBytes();
								usages[0] += entry.usageTime;
								usages[4] += entry.count;
								bytes[4] += entry.getRxDelta();
								newbytes[4] += entry.getTxDelta();

							}
							else
							{
								bytes[1] += entry.getRxBytes();
								newbytes[1] += entry.getTxBytes();
								usages[1] += entry.usageTime;
								usages[5] += entry.count;
								bytes[5] += entry.getRxDelta();
								newbytes[5] += entry.getTxDelta();
							}
						}

						removeEntry(j, cycleDay);
					}
				}
				// Each slot with a non-zero rx or tx value gets its own Formatter holding both
				// values, and rxTxCount counts these slots for the hour record.
				for (int m = 0; m < TYPE_COUNT; m++)
				{
					if ((bytes[m] != 0) || (newbytes[m] != 0))
					{
						formatter[m] = new Formatter();
						bytesLength[m] = DataCodec.writeHexLength(formatter[m], bytes[m], bytesLength[m]);
						bytesLength[m] = DataCodec.writeHexLength(formatter[m], newbytes[m], bytesLength[m]);
						rxTxCount++;
					}
				}
				// Slots 0-3 hold active time in ms and are turned into seconds; slots 4-7 are
				// counts and stay as they are.
				usages[0] = usages[0] / 1000;
				usages[1] = usages[1] / 1000;
				usages[2] = usages[2] / 1000;
				usages[3] = usages[3] / 1000;
				for (int m = 0; m < TYPE_COUNT; m++)
				{
					if (usages[m] != 0)
					{
						usageFormatter[m] = new Formatter();
						usageLength[m] = DataCodec.writeHexLength(usageFormatter[m], usages[m], usageLength[m]);
						utrCount++;
					}
				}
				if ((rxTxCount > 0) || (utrCount > 0))
				{
					// check if it is the first entry of this UID
					if (!traceHeaderWritten)
					{
						//initialize package/uid details
						sb.append("trace{name{");
						sb.append(this.appName);
						sb.append("}");
						sb.append("pck{");
						sb.append(this.packageName);
						sb.append("}");
						sb.append("uid{");
						sb.append(this.uid);
						sb.append("}");

						// For UIDs above 12, uidN{} is added when the type name for the UID
						// differs from the stored package name, with null written as "null".
						if (uid > 12)
						{
							String uidName = TrafficTypes.getTypeName(pkgInfoProvider.getPackageNameForUid(uid), uid);
							if (uidName == null)
							{
								uidName = "null";
							}
							if (!packageName.equals(uidName))
							{
								sb.append("uidN{");
								sb.append(ReportBuilder.escapeBraces(uidName));
								sb.append("}");
							}
						}
						traceHeaderWritten = true;
					}

					// The first hour with output for a day opens rxtx{ in sb and uc{ in usages_sb;
					// both are closed after the hour loop.
					if (printHeader)
					{
						sb.append("day{");
						sb.append(DAY_FORMAT.format(calDay.getTime()));
						sb.append("}");
						sb.append("rxtx{");
						usages_sb.append("uc{");
						printHeader = false;
					}
					if (rxTxCount > 0)
					{
						// An hour record is the hour and the slot count as two hex digits each,
						// then for each slot its index, one length digit and the encoded values;
						// hour 14 with only slot 2 starts with 0e0102.
						final Formatter formatter1 = new Formatter(sb);
						//append the data to the string buffer
						formatter1.format("%02x", hourOfDay);
						formatter1.format("%02x", (byte) rxTxCount);
						for (int m = 0; m < TYPE_COUNT; m++)
						{
							if (bytesLength[m] != 0)
							{
								formatter1.format("%02x", (byte) m);
								formatter1.format("%01x", bytesLength[m]);
								formatter1.flush();
								sb.append(formatter[m].toString());
								formatter[m].close();
							}
						}
						formatter1.close();
					}

					if (utrCount > 0)
					{
						final Formatter formatter2 = new Formatter(usages_sb);
						// append the data to the string buffer
						formatter2.format("%02x", hourOfDay);
						formatter2.format("%02x", (byte) utrCount);
						for (int u = 0; u < TYPE_COUNT; u++)
						{
							if (usageLength[u] != 0)
							{
								// Slot index and length share one byte: slot 6 with length 3 gives
								// 6<<2|3 = 27, written as 1b.
								formatter2.format("%02x", (byte) (u << 2 | usageLength[u]));
								formatter2.flush();
								usages_sb.append(usageFormatter[u].toString());
								usageFormatter[u].close();
							}
						}
						formatter2.close();
					}
				}
			}

			if (!printHeader)
			{
				sb.append("}");
				// The uc{} block goes right after the closed rxtx{} block of the same day, and a
				// new buffer is started for the next day.
				sb.append(usages_sb.append("}"));
				usages_sb = new StringBuilder();
			}
		} // while

		pruneOldAggregates();

		synchronized (entries)
		{
			// Buckets still flagged or from before today, for example when the loop stopped at 100
			// passes, are folded into the aggregates and removed without being reported.
			for (int i = entries.size() - 1; i >= 0; --i)
			{
				final UsageBucket entry = entries.get(i);

				if (entry.isRoaming() || entry.toCalendar(day).getTimeInMillis() < startOfToday)
				{
					removeEntry(i, cycleDay);
					Logger.logDebug("RO.DataTrace", "This should never occur: clean up entries: delete all entries older than today");
				}
			}
		}

		// show the closing } and additional infos
		if (traceHeaderWritten)
		{
			// Trailer: dl is the time spent in ms, and M and N are the bucket counts before and
			// after this call.
			sb.append("dl{");
			sb.append((int) ((SystemInfo.getNanoTime() - startNanos) / 1E06));
			sb.append("}");
			sb.append("M{");
			sb.append(countEntriesBefore);
			sb.append("}");
			sb.append("N{");
			sb.append(entries.size());
			sb.append("}");
			// ...end the whole block of this UID
			sb.append("}");
		}
	}

	/**
	 * Writes the UID row, then each aggregate with type 1 for wifi days, 0 for mobile days and 2
	 * for months (the codes loadFrom reads), then one row per bucket.
	 */
	public void store(final DataHelper helper)
	{
		helper.insertTrace(uid, packageName, appName, hidden, packageResolved, labelResolved, uidAssigned);

		if (wifiAggregates != null)
		{
			Enumeration<Integer> keys = wifiAggregates.keys();

			while (keys.hasMoreElements())
			{
				Integer key = keys.nextElement();
				insertAggregate(helper, 1, key, wifiAggregates.get(key));
			}
		}

		if (mobileAggregates != null)
		{
			Enumeration<Integer> keys = mobileAggregates.keys();

			while (keys.hasMoreElements())
			{
				Integer key = keys.nextElement();
				insertAggregate(helper, 0, key, mobileAggregates.get(key));
			}
		}

		if (monthAggregates != null)
		{
			Enumeration<Integer> keys = monthAggregates.keys();

			while (keys.hasMoreElements())
			{
				Integer key = keys.nextElement();
				insertAggregate(helper, 2, key, monthAggregates.get(key));
			}
		}

		synchronized (entries)
		{
			for (UsageBucket entry : entries)
			{
				helper.insertTraceEntryStmt.bindString(1, Integer.toString(uid));
				helper.insertTraceEntryStmt.bindLong(2, entry.startTime);
				helper.insertTraceEntryStmt.bindLong(3, entry.endTime);
				// Rows store start and stop counter values; the start is derived as total minus
				// bucket bytes and reversed in loadFrom.
				helper.insertTraceEntryStmt.bindLong(4, entry.rxTotal - entry.rxBytes);
				helper.insertTraceEntryStmt.bindLong(5, entry.rxTotal);
				helper.insertTraceEntryStmt.bindLong(6, entry.txTotal - entry.txBytes);
				helper.insertTraceEntryStmt.bindLong(7, entry.txTotal);
				helper.insertTraceEntryStmt.bindString(8, Integer.toString(entry.getType()));
				helper.insertTraceEntryStmt.bindLong(9, entry.usageTime);
				helper.insertTraceEntryStmt.bindString(10, Integer.toString(entry.count));
				helper.insertTraceEntryStmt.bindString(11, Boolean.toString(entry.background));

				helper.insertTraceEntryStmt.executeInsert();
			}
		}
	}

	private void insertAggregate(final DataHelper helper, int type, int key, TrafficCounts tc)
	{
		helper.insertTraceAggregationStmt.bindString(1, Integer.toString(uid));
		helper.insertTraceAggregationStmt.bindLong(2, type);
		helper.insertTraceAggregationStmt.bindLong(3, key);
		helper.insertTraceAggregationStmt.bindLong(4, tc.mobileRx);
		helper.insertTraceAggregationStmt.bindLong(5, tc.mobileTx);
		helper.insertTraceAggregationStmt.bindLong(6, tc.wifiRx);
		helper.insertTraceAggregationStmt.bindLong(7, tc.wifiTx);

		helper.insertTraceAggregationStmt.executeInsert();
	}

	int loadFrom(final DataHelper helper, int uid)
	{
		// loadTraceEntry fills the name fields and returns the UID that is used from here on and
		// returned at the end.
		this.uid = helper.loadTraceEntry(this, uid);

		String[] selectionArgs =
				new String[]{
						Integer.valueOf(this.uid).toString()
				};
		String[] entryColumns = new String[]{"start", "stop", "startrxbytes", "stoprxbytes", "starttxbytes", "stoptxbytes", "type", "usagetime", "transfercounter", "lasttransfer"};

		try
		{
			Cursor cursor = helper.queryTable("TraceEntries", entryColumns, "uid = ?", selectionArgs, null, null, null, null);

			if (cursor.moveToFirst())
			{
				long startrxbytes;
				long stoprxbytes;
				long starttxbytes;
				long stoptxbytes;

				do
				{
					startrxbytes = cursor.getLong(2);
					stoprxbytes = cursor.getLong(3);
					starttxbytes = cursor.getLong(4);
					stoptxbytes = cursor.getLong(5);

					// A row with startrxbytes 400 and stoprxbytes 1000 gives rxBytes 600 and
					// rxTotal 1000, which reverses store.
					UsageBucket te = new UsageBucket(cursor.getLong(0), cursor.getLong(1),
							stoprxbytes - startrxbytes, stoprxbytes,
							stoptxbytes - starttxbytes, stoptxbytes,
							cursor.getInt(6),
							cursor.getLong(7), cursor.getInt(8), Boolean.parseBoolean(cursor.getString(9)));

					entries.add(te);
				}
				while (cursor.moveToNext());
			}

			cursor.close();
		}
		catch (final Exception e)
		{
			// Each table is loaded in its own try, so a failure on the aggregations still keeps
			// the buckets already added.
			Logger.logExceptionWithMessage("RO.DataTrace", e, "TraceEntries.loadFrom failed on UID " + this.uid);
		}

		try
		{
			String[] whereParams =
					new String[]{
							Integer.valueOf(this.uid).toString()
					};
			Cursor cursor = helper.queryTable("TraceAggregations", null, "uid = ?", whereParams, null, null, null, null);
			int type;
			Integer key;
			TrafficCounts tc;

			if (cursor.moveToFirst())
			{
				do
				{
					// Type 0 mobile day, 1 wifi day, 2 month, matching store; type 3 rows are
					// discarded.
					type = (int) cursor.getLong(2);
					key = (int) cursor.getLong(3);
					tc = new TrafficCounts(cursor.getLong(4), cursor.getLong(5), cursor.getLong(6), cursor.getLong(7));

					switch (type)
					{
						case 0:
							mobileAggregates.put(key, tc);
							break;
						case 1:
							wifiAggregates.put(key, tc);
							break;
						case 2:
							monthAggregates.put(key, tc);
							break;
						case 3:
							Logger.logVerbose("RO.DataTrace", "drop per-year aggregates");
							break;
						default:
							Logger.logDebug("RO.DataTrace", "loadFrom, invalid TIME_PERIOD_TYPE: " + type);
							break;
					}
				}
				while (cursor.moveToNext());
			}

			cursor.close();
		}
		catch (final Exception e)
		{
			Logger.logExceptionWithMessage("RO.DataTrace", e, "TraceEntries.loadFrom of data aggreations failed on UID " + this.uid);
		}

		return this.uid;
	}

	/**
	 * Sums only the buckets whose initialized flag is still false; reset() sets the flag on every
	 * bucket now in the list, so a later snapshot covers only buckets that still have it false.
	 */
	public TrafficSnapshot getSnapshot()
	{
		TrafficSnapshot s = new TrafficSnapshot();

		synchronized (entries)
		{
			for (UsageBucket entry : entries)
			{
				if (entry.initialized == false)
				{
					if (entry.mobile)
					{
						s.wifiRx += entry.getRxBytes();
						s.wifiTx += entry.getTxBytes();
					}
					else
					{
						s.mobileRx += entry.getRxBytes();
						s.mobileTx += entry.getTxBytes();
					}
				}
			}
		}

		return s;
	}

	void reset()
	{
		synchronized (entries)
		{
			for (UsageBucket entry : entries)
			{
				entry.initialized = true;
			}
		}
	}

	private int dayKey(final Calendar cal)
	{
		// Year offset, 0-based month and day are packed into decimal fields: offset 124, month
		// index 2 and day 15 give 1240215, so numeric order matches date order.
		return (yearOffset(cal) * 10000) + (cal.get(Calendar.MONTH) * 100) + cal.get(Calendar.DAY_OF_MONTH);
	}

	private int monthKey(final Calendar cal)
	{
		// Offset 124 and month index 2 give 12402.
		return (yearOffset(cal) * 100) + cal.get(Calendar.MONTH);
	}

	private int yearOffset(final Calendar cal)
	{
		// Years before 1900 give offset 0; later years give the year minus 1900.
		int year = cal.get(Calendar.YEAR);

		if (year < 1900)
		{
			year = 0;
		}
		else
		{
			year -= 1900;
		}

		return year;
	}
}
