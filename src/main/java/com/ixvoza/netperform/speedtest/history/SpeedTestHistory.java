package com.ixvoza.netperform.speedtest.history;

import com.tm.v.speedtest.ResultHistory;
import com.tm.v.speedtest.SpeedTestResult;
import com.ixvoza.netperform.NetPerformContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a handler for the whole speed test history.
 */
public abstract class SpeedTestHistory
{
	/**
	 * Clears the speed test history.
	 * <p>
	 * <em>Attention!</em> This operation does nothing, if the data collection is currently not active.
	 */
	public static void clearSpeedTests()
	{
		// Every method in this class does nothing, or returns null, while data collection is off.
		if (!NetPerformContext.isDataCollectionActive()) return;

		ResultHistory.clear();
	}

	/**
	 * Deletes the given speed test entry from the speed test history.
	 * <p>
	 * <em>Attention!</em> This operation does nothing, if the data collection is currently not active.
	 * 
	 * @param entry
	 *            The speed test entry
	 */
	public static void deleteSpeedTestEntry(SpeedTestEntry entry)
	{
		if (!NetPerformContext.isDataCollectionActive()) return;

		if (entry != null) ResultHistory.delete(entry.getEntryData());
	}

	/**
	 * Deletes the given speed test entries from the speed test history.
	 * <p>
	 * <em>Attention!</em> This operation does nothing, if the data collection is currently not active.
	 * 
	 * @param list
	 *            The {@link List} of speed test entries
	 */
	public static void deleteSpeedTestEntries(List<SpeedTestEntry> list)
	{
		// A null or empty list is ignored. An element that is null in the list throws when its
		// data is read.
		if (!NetPerformContext.isDataCollectionActive()) return;

		if (list != null && !list.isEmpty())
		{
			List<SpeedTestResult> sourceList = new ArrayList<SpeedTestResult>(list.size());
			for (SpeedTestEntry otherEntry : list)
			{
				sourceList.add(otherEntry.getEntryData());
			}
			// The whole batch is handed over in one deleteAll call.
			ResultHistory.deleteAll(sourceList);
		}
	}

	/**
	 * Adds the given speed test entry to the speed test history.
	 * <p>
	 * <em>Attention!</em> This operation does nothing, if the data collection is currently not active.
	 * 
	 * @param entry
	 *            The speed test entry
	 */
	public static void saveSpeedTest(SpeedTestEntry entry)
	{
		if (!NetPerformContext.isDataCollectionActive()) return;

		if (entry != null) ResultHistory.save(entry.getEntryData());
	}

	/**
	 * Retrieves the whole speed test history as {@link List}.
	 * <p>
	 * <em>Attention!</em> This operation will return null, if the data collection is currently not active.
	 * 
	 * @return A {@link List} of speed test entries
	 */
	public static List<SpeedTestEntry> getSpeedTests()
	{
		// Callers must handle null here, which is different from an empty list.
		if (!NetPerformContext.isDataCollectionActive()) return null;

		List<SpeedTestEntry> list;
		// Argument 0 is passed to getRecent; this method treats the returned array as the full
		// history and assumes it is not null.
		SpeedTestResult[] array = ResultHistory.getRecent(0);
		list = new ArrayList<SpeedTestEntry>(array.length);
		for (SpeedTestResult otherEntry : array) 
		{
			list.add(new SpeedTestEntry(otherEntry));
		}

		return list;
	}
	
	/**
	 * Retrieves the speed test entry by the given timestamp in milliseconds.
	 * 
	 * @param time
	 *            The timestamp in milliseconds
	 * 
	 * @return The {@link SpeedTestEntry} at the given timestamp, or null if none matches
	 */
	public static SpeedTestEntry getEntryByTimestamp(long time)
	{
		// The history is rebuilt on each call, so this lookup is linear in the history size.
		final List<SpeedTestEntry> speedTestEntries = getSpeedTests();

		if (speedTestEntries == null) return null;
		
		for (SpeedTestEntry entry : speedTestEntries)
		{
			// The first entry with this exact timestamp wins; later duplicates are never returned.
			if (entry.getTime() == time) return entry;
		}
		
		return null;
	}
	
}
