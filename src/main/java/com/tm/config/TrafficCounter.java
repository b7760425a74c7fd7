/*
 * Returns per-uid received and sent byte counts and picks the source by Android version. On API 18
 * it reads the tcp_rcv and tcp_snd files under /proc/uid_stat through cached FileChannels. Below
 * API 24, when usage access is not required, it asks TrafficStats. Otherwise it sums today's
 * buckets from two NetworkStats summary queries. All state is static: the channel maps, the latest
 * rx and tx byte maps, and their timestamps. A result of -1 means there is no figure for that uid.
 */
package com.tm.config;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.net.TrafficStats;
import android.os.Build;
import android.util.SparseArray;

import com.tm.common.DateUtil;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.NetworkStatsProvider;
import com.tm.network.SystemInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TrafficCounter
{

	private static SparseArray<FileChannel> rxChannels;
	private static SparseArray<FileChannel> txChannels;
	/**
	 * Time argument of the last snapshot read for each direction. A call with the same time reuses
	 * the cached map.
	 */
	private static long rxTime, txTime;
	private static SparseArray<Long> rxBytes, txBytes;
	/**
	 * Time of the last NetworkStats load. It is compared with the caller's time, not with the
	 * clock.
	 */
	private static long lastStatsTime;
	/**
	 * Guards only NetworkStats reloads; the /proc snapshot path does not take it.
	 */
	private static final Lock lock = new ReentrantLock();

	public static Long getRxBytes(int uid)
	{
		long time = SystemInfo.getCurrentTimeMillis();
		return getRxBytes(uid, time);
	}

	public static Long getRxBytes(int uid, long time)
	{
		return queryBytes(uid, time, true);
	}

	public static Long getTxBytes(int uid)
	{
		long time = SystemInfo.getCurrentTimeMillis();
		return getTxBytes(uid, time);
	}

	public static Long getTxBytes(int uid, long time)
	{
		return queryBytes(uid, time, false);
	}

	private static Long queryBytes(int uid, long time, boolean rx)
	{
		// API 18 reads the per-uid counters from /proc/uid_stat
		if (Build.VERSION.SDK_INT == 18)
		{
			return rx ? rxFromSnapshot(uid, time) : txFromSnapshot(uid, time);
		}
		// Below API 24, TrafficStats is used unless isUsageAccessRequired(false) reports that
		// usage access is needed. API 24 and up always go to NetworkStats.
		if (Build.VERSION.SDK_INT < 24
				&& !TMCoreMediator.getPermissionChecker().isUsageAccessRequired(false))
		{
			return rx ? TrafficStats.getUidRxBytes(uid)
					: TrafficStats.getUidTxBytes(uid);
		}
		return rx ? queryRxFromStats(uid, time) : queryTxFromStats(uid, time);
	}

	private static Long queryRxFromStats(int uid, long time)
	{
		refreshStatsIfStale(time);
		// Gives -1 when no stats have been loaded yet or the uid had no bucket today.
		return rxBytes != null ? rxBytes.get(uid, -1L) : -1L;
	}

	private static Long queryTxFromStats(int uid, long time)
	{
		refreshStatsIfStale(time);
		return txBytes != null ? txBytes.get(uid, -1L) : -1L;
	}

	private static void refreshStatsIfStale(long time)
	{
		// Uses tryLock rather than lock, so a caller that finds a reload in progress does not wait
		// and reads whichever map is current.
		if (lock.tryLock())
		{
			try
			{
				// Reloads only when the caller's time is more than 2 seconds away from the last
				// load, in either direction. Example: with a last load at 10000, time 11500 reuses
				// the maps and 12500 reloads.
				if (Math.abs(time - lastStatsTime) > 2000L)
				{
					// Stamped before loading, so a load that fails or returns early is not tried
					// again for 2 seconds.
					lastStatsTime = time;
					loadNetworkStats();
				}
			}
			finally
			{
				lock.unlock();
			}
		}
	}

	@TargetApi(23)
	private static void loadNetworkStats()
	{
		if (ServiceRegistry.getSdkVersion() < 23
				|| !TMCoreMediator.getPermissionChecker().hasNetworkUsageAccess())
		{
			return;
		}
		long now = SystemInfo.getCurrentTimeMillis();
		// The window is the current day as DateUtil bounds it, so the figures cover today only.
		long endTime = DateUtil.endOfDay(now);
		long startTime = DateUtil.startOfDay(now);
		String subscriberId = ServiceRegistry.getSimApi().getSubscriberId();
		try
		{
			NetworkStatsProvider statsProvider = ServiceRegistry
					.getNetworkStatsProvider();
			// New maps replace the old ones before the queries run. A failed query therefore
			// leaves empty or partial maps rather than the previous figures.
			rxBytes = new SparseArray<Long>();
			txBytes = new SparseArray<Long>();
			NetworkStats stats = statsProvider.querySummary(0, subscriberId,
					startTime, endTime);
			if (stats != null)
			{
				accumulate(stats);
				stats.close();
			}
			// The second summary is added into the same maps, so a uid present in both gets the
			// sum.
			stats = statsProvider.querySummary(1, "", startTime, endTime);
			if (stats != null)
			{
				accumulate(stats);
				stats.close();
			}
		}
		catch (Exception e)
		{
			TMCoreMediator.reportException(e);
		}
	}

	@TargetApi(23)
	private static void accumulate(NetworkStats stats)
	{
		NetworkStats.Bucket item = new NetworkStats.Bucket();
		while (stats != null && stats.hasNextBucket())
		{
			boolean valid = stats.getNextBucket(item);
			// Bucket uids are taken as absolute values, so a negative uid is merged with the
			// positive uid of the same magnitude.
			int uid = Math.abs(item.getUid());
			if (valid)
			{
				addBytes(rxBytes, uid, item.getRxBytes());
				addBytes(txBytes, uid, item.getTxBytes());
			}
		}
	}

	/**
	 * Adds to an existing entry or appends a new one. Example: buckets of 300 and 700 bytes for
	 * uid 10050 leave 1000.
	 */
	private static void addBytes(SparseArray<Long> cache, int uid, long bytes)
	{
		int k = cache.indexOfKey(uid);
		if (k < 0)
		{
			cache.append(uid, Long.valueOf(bytes));
		}
		else
		{
			long old = cache.get(uid, 0L);
			cache.put(uid, Long.valueOf(old + bytes));
		}
	}

	private static Long rxFromSnapshot(int uid, long time)
	{
		// Re-reads /proc only when time differs from the last rx read, so several uids queried
		// with one timestamp share one pass over the files.
		if (rxTime != time)
		{
			rxBytes = readRxSnapshot();
			rxTime = time;
		}
		else if (rxBytes == null)
		{
			rxTime = time;
		}
		return rxBytes != null ? rxBytes.get(uid, -1L) : -1L;
	}

	private static Long txFromSnapshot(int uid, long time)
	{
		if (txTime != time)
		{
			txBytes = readTxSnapshot();
			txTime = time;
		}
		else if (txBytes == null)
		{
			txTime = time;
		}
		return txBytes != null ? txBytes.get(uid, -1L) : -1L;
	}

	static void openProcChannels()
	{
		// Each directory entry names a uid. Both of its counter files are opened and stay open
		// until closeProcChannels.
		String[] uids = new File("/proc/uid_stat/").list();
		SparseArray<FileChannel> rx = null, tx = null;
		if (uids != null)
		{
			rx = new SparseArray<FileChannel>(uids.length);
			tx = new SparseArray<FileChannel>(uids.length);
			for (String uid : uids)
			{
				try
				{
					FileInputStream is = new FileInputStream(new File(new File(
							"/proc/uid_stat/" + uid), "tcp_rcv"));
					// parseInt throws for a name that is not a number, and the catch then reports
					// it and skips that uid. If tcp_snd fails after tcp_rcv has opened, the rx
					// channel stays in its map without a tx partner.
					rx.append(Integer.parseInt(uid), is.getChannel());
					is = new FileInputStream(new File(new File(
							"/proc/uid_stat/" + uid), "tcp_snd"));
					tx.append(Integer.parseInt(uid), is.getChannel());
				}
				catch (Exception e)
				{
					TMCoreMediator.reportException(e);
				}
			}
		}
		// Old channels are closed before the new maps are published. The new maps are null when
		// the directory cannot be listed.
		closeProcChannels();
		rxChannels = rx;
		txChannels = tx;
	}

	static void closeProcChannels()
	{
		// The field is cleared before its channels are closed, so code reading the field
		// afterwards gets null instead of channels being closed.
		SparseArray<FileChannel> rxc = rxChannels;
		rxChannels = null;
		if (rxc != null)
		{
			for (int i = 0; i < rxc.size(); i++)
			{
				try
				{
					FileChannel ch = rxc.valueAt(i);
					if (ch != null)
					{
						ch.close();
					}
				}
				catch (Exception e)
				{
					TMCoreMediator.reportException(e);
				}
			}
		}
		SparseArray<FileChannel> txc = txChannels;
		txChannels = null;
		if (txc != null)
		{
			for (int i = 0; i < txc.size(); i++)
			{
				FileChannel ch = txc.valueAt(i);
				try
				{
					if (ch != null)
					{
						ch.close();
					}
				}
				catch (Exception e)
				{
					TMCoreMediator.reportException(e);
				}
			}
		}
	}

	private static SparseArray<Long> readRxSnapshot()
	{
		ByteBuffer bb = ByteBuffer.allocateDirect(20);
		SparseArray<Long> snapshot = new SparseArray<Long>();
		// Channels are opened lazily on the first read, and again whenever the previous open found
		// none.
		if (rxChannels == null || rxChannels.size() == 0)
		{
			openProcChannels();
		}
		SparseArray<FileChannel> rxCh = rxChannels;
		long byt;
		if (rxCh != null)
		{
			for (int i = 0; i < rxCh.size(); i++)
			{
				try
				{
					FileChannel ch = rxCh.valueAt(i);
					if (ch == null || !ch.isOpen())
					{
						continue;
					}
					// Rewinds to offset 0 so each read returns the file's current content. len - 1
					// leaves out the last byte read; for example, 5 bytes holding 4096 and a line
					// end parse as 4096.
					ch.position(0);
					int len = ch.read(bb);
					byt = Long.parseLong(new String(bb.array(), 0, len - 1));
					((Buffer) bb).clear();
					// A channel that throws an IOException is reported and left out of the
					// snapshot, so lookups for that uid return -1.
					snapshot.put(rxCh.keyAt(i), Long.valueOf(byt));
				}
				catch (IOException e)
				{
					TMCoreMediator.reportException(e);
				}
			}
		}
		return snapshot;
	}

	private static SparseArray<Long> readTxSnapshot()
	{
		ByteBuffer bb = ByteBuffer.allocateDirect(20);
		SparseArray<Long> snapshot = new SparseArray<Long>();
		long byt;
		if (txChannels == null || txChannels.size() == 0)
		{
			openProcChannels();
		}
		SparseArray<FileChannel> txCh = txChannels;
		if (txCh != null)
		{
			for (int i = 0; i < txCh.size(); i++)
			{
				try
				{
					FileChannel ch = txCh.valueAt(i);
					if (ch == null || !ch.isOpen())
					{
						continue;
					}
					ch.position(0);
					int len = ch.read(bb);
					byt = Long.parseLong(new String(bb.array(), 0, len - 1));
					((Buffer) bb).clear();
					snapshot.put(txCh.keyAt(i), Long.valueOf(byt));
				}
				catch (IOException e)
				{
					TMCoreMediator.reportException(e);
				}
			}
		}
		return snapshot;
	}

}
