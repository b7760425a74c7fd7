package com.tm.traffic.history;

import com.tm.common.DataHelper;
import com.tm.config.CdrData;
import com.tm.config.TMCoreMediator;
import com.tm.config.TraceMonitor;
import com.tm.calllog.CallSession;
import com.tm.device.ServiceRegistry;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;

/**
 * Turns call sessions into CDRs, stores them and removes old CDRs once a day.
 */
public final class UsageCollector
{
  private final DataHelper store;

  UsageRecordBuilder splitter;

  private long lastCollected;

  long lastRefresh;

  /**
   * Creates a new instance
   */
  public UsageCollector(DataHelper store)
  {
    this.store = store;
    // The last stored call timestamp is the lower bound for the first build; the current time is
    // passed as its default.
    this.lastCollected = AppPrefs .getLastCallTimestamp(SystemInfo .getCurrentTimeMillis());
    this.lastRefresh = SystemInfo. getCurrentTimeMillis();

    splitter = new UsageRecordBuilder();

    // Passing true always runs a cleanup on construction.
    updateSchedule(true);
  }

  /**
   * @param sessions
   * @return number of reject records
   */
  public int collect(CallSession[] sessions)
  {
    // Returns -1 when no builder is set.
    if (splitter == null)
      return -1;

    long timestamp = SystemInfo. getCurrentTimeMillis();

    CdrData[] records = splitter
        .buildRecords(sessions, lastCollected, timestamp);

    if (records.length > 0)
    {
      store.updateCdrs(records);

      refreshStats();
    }

    // Only type 2 records are counted. Open incident tickets of alarm 1 are resolved only on SDK
    // levels below 16, and only when none were found.
    int reject = countRejects(records);

    if ((reject == 0) && (ServiceRegistry.getSdkVersion() < 16))
    {
      resolveRejectAlarm();
    }

    // The bound advances even when nothing was stored, so the next call covers only the time after
    // this one.
    lastCollected = timestamp;

    AppPrefs.setLastCallTimestamp(lastCollected);

    updateSchedule(false);

    return reject;
  }

  private int countRejects(CdrData[] data)
  {
    int count = 0;

    for (CdrData cdr : data)
    {
      // type 2 is the reject record
      if (cdr.type == 2)
      {
        count++;
      }
    }

    return count;
  }

  private void refreshStats()
  {
    TraceMonitor session = TMCoreMediator.getSession();

    if (session != null)
    {
      session.getUsageLimitManager().refreshVoiceIfDue();
    }
  }

  private void resolveRejectAlarm()
  {
    TraceMonitor session = TMCoreMediator.getSession();

    if (session != null)
    {
      session.getIncidentManager().resolveForAlarm(1);
    }
  }

  private void updateSchedule(boolean isStart)
  {
    // at most once a day, or on start
    if ((SystemInfo.getCurrentTimeMillis() > (lastRefresh + 86400000L))
        || isStart)
    {
      // Only CDRs older than this setting are removed by the store.
      store.deleteOldCdrs(60);

      lastRefresh = SystemInfo.getCurrentTimeMillis();
    }
  }

  /**
   * Retrieves the stored CDRs
   *
   * @return the table as an array
   */
  public CdrData[] getRecords()
  {
    return store.loadCdrData();
  }
}
