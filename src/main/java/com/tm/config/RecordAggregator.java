/*
 * Computes usage totals for data, voice and SMS limits and passes them to the event queue. Each
 * collect method does nothing when the queue has no callbacks; otherwise it asks a loader for 40
 * days of history ending at the end of today. When the loader answers, the history is summed over
 * each limit's own period and reported under the limit's id, then summed over the last 30 days and
 * reported under id -1. Only collectStatistics is throttled, to one run per 30 seconds, and all
 * three issue their request while holding the same static lock.
 */
package com.tm.config;

import com.tm.common.DateUtil;
import com.tm.usage.sms.DataUsageProvider;
import com.tm.traffic.history.VoiceHistoryLoader;
import com.tm.traffic.history.TimeRounder;
import com.tm.network.SystemInfo;
import com.tm.quota.DataLimit;
import com.tm.quota.SmsLimit;
import com.tm.quota.UsageLimit;
import com.tm.quota.VoiceLimit;
import com.tm.x.usage.TrafficHistoryLoader;

import java.util.List;

public class RecordAggregator {
  private static final Object LOCK = new Object();
  private List<CoreCallback> callbacks;
  /**
   * Throttle window for collectStatistics: calls at 0 s and 20 s run once, a call at 31 s runs
   * again.
   */
  private long minIntervalMillis = 30 * 1000L;
  /**
   * Zero lets the first call through, since a real clock reading is far more than 30 s away from
   * it.
   */
  private long lastRunTime = 0;

  void collectStatistics(final List<DataLimit> limits) {
    callbacks = TMCoreMediator.getEventQueue().getCallbacks();

    if (callbacks == null || callbacks.isEmpty()) {
      return;
    }

    long now = SystemInfo.getCurrentTimeMillis();
    // Math.abs also blocks a rerun when the clock has moved backwards by less than the window.
    if (Math.abs(now - lastRunTime) <= minIntervalMillis) {
      return;
    }

    // Set before the request is made, so a run whose request fails still uses up the window.
    lastRunTime = now;

    synchronized (LOCK) {

      final TrafficHistoryLoader loader = TrafficHistoryLoader.getInstance();

      TrafficHistoryLoader.PeriodListener listener = new TrafficHistoryLoader.PeriodListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onComplete(List<TrafficHistoryLoader.TrafficPeriod> periods) {
          // Each limit gets its own total over its start to period-end range, so limits with
          // different periods can draw on the same history.
          if (limits != null && !limits.isEmpty()) {
            for (UsageLimit limit : limits) {
              TrafficHistoryLoader.TrafficPeriod info = loader.aggregatePeriods(periods,
                  limit.getStartTime(), limit.getPeriodEnd());

              storeResult(limit.getId(), info);
            }
          }

          long stop = DateUtil.endOfDay(SystemInfo.getCurrentTimeMillis());
          // The -1 total covers the 30 days ending tonight, 2,592,000,000 ms; the 40-day request
          // also holds any limit period starting up to 40 days back.
          long start = stop - (30L * 24 * 60 * 60 * 1000);
          storeResult(-1, loader.aggregatePeriods(periods, start, stop));
        }

        private void storeResult(long key, TrafficHistoryLoader.TrafficPeriod info) {
          TMCoreMediator.getEventQueue().notifyDataUsage(key, info);
        }
      };

      long end = DateUtil.endOfDay(SystemInfo.getCurrentTimeMillis());
      // 40 days is 3,456,000,000 ms before the end of today.
      long start = end - (40L * 24 * 60 * 60 * 1000);
      loader.requestPeriods(listener, start, end);
    }
  }

  void collectVoiceStatistics(final List<VoiceLimit> limits) {
    // This path has no time throttle, so every call with registered callbacks starts a new load.
    callbacks = TMCoreMediator.getEventQueue().getCallbacks();

    if (callbacks == null || callbacks.isEmpty()) {
      return;
    }

    synchronized (LOCK) {

      // A new loader per call, where the data path uses the shared TrafficHistoryLoader instance.
      final VoiceHistoryLoader loader = new VoiceHistoryLoader();

      VoiceHistoryLoader.Listener listener = new VoiceHistoryLoader.Listener() {
        @Override
        public void onLoadStarted() {
        }

        @Override
        public void onLoaded(List<VoiceHistoryLoader.DailyUsage> dailyUsage) {
          if (limits != null && !limits.isEmpty()) {
            for (UsageLimit limit : limits) {
              VoiceHistoryLoader.DailyUsage usage = loader.sumInRange(dailyUsage,
                  limit.getStartTime(), limit.getPeriodEnd());
              storeResult(limit.getId(), usage);
            }
          }

          long stop = DateUtil.endOfDay(SystemInfo.getCurrentTimeMillis());
          long start = stop - (30L * 24 * 60 * 60 * 1000);
          storeResult(-1, loader.sumInRange(dailyUsage, start, stop));
        }

        private void storeResult(long key, VoiceHistoryLoader.DailyUsage usage) {
          TMCoreMediator.getEventQueue().notifyVoiceUsage(key, usage);
        }
      };

      long end = DateUtil.endOfDay(SystemInfo.getCurrentTimeMillis());
      long start = end - (40L * 24 * 60 * 60 * 1000);

      // Only the first limit's rounder selects what the loader counts; null is passed when
      // there are no limits.
      TimeRounder type = null;
      if (limits != null && !limits.isEmpty()) {
        type = limits.get(0).getRounder();
      }

      loader.load(listener, start, end, type);
    }
  }

  void collectSmsStatistics(final List<SmsLimit> limits) {
    callbacks = TMCoreMediator.getEventQueue().getCallbacks();

    if (callbacks == null || callbacks.isEmpty()) {
      return;
    }

    synchronized (LOCK) {

      // SMS totals are summed from DataUsageProvider buckets; the -1 entry again spans the last 30
      // days.
      final DataUsageProvider mapper = new DataUsageProvider();

      DataUsageProvider.UsageCallback callback = new DataUsageProvider.UsageCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onResult(List<DataUsageProvider.UsageBucket> singles) {
          if (limits != null && !limits.isEmpty()) {
            for (UsageLimit limit : limits) {
              DataUsageProvider.UsageBucket usage = mapper.sumRange(singles,
                  limit.getStartTime(), limit.getPeriodEnd());
              storeResult(limit.getId(), usage);
            }
          }

          long stop = DateUtil.endOfDay(SystemInfo.getCurrentTimeMillis());
          long start = stop - (30L * 24 * 60 * 60 * 1000);
          storeResult(-1, mapper.sumRange(singles, start, stop));
        }

        private void storeResult(long key, DataUsageProvider.UsageBucket usage) {
          TMCoreMediator.getEventQueue().notifySmsUsage(key, usage);
        }
      };

      long end = DateUtil.endOfDay(SystemInfo.getCurrentTimeMillis());
      long start = end - (40L * 24 * 60 * 60 * 1000);
      mapper.requestUsage(callback, start, end);
    }
  }
}
