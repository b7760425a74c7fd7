/*
 * Builds per-day SMS usage from CDR records on a background thread and offers helpers to read and
 * combine the results. requestUsage starts a UsageLoadTask. The task creates one empty UsageBucket
 * per day, from the start of the start day up to end. It then folds each CDR from TMCoreMediator
 * that falls within start..end into the bucket of its day, and hands the list to the callback.
 * Callers can then total a range of buckets with sumRange, pick counts with selectDirection and
 * read one figure with valueFor.
 */
package com.tm.usage.sms;

import android.os.AsyncTask;

import com.tm.quota.SmsLimit.SmsDirection;
import com.tm.quota.UsageLimit.RoamingType;
import com.tm.common.AsyncTaskRequest;
import com.tm.common.DateUtil;
import com.tm.config.CdrData;
import com.tm.config.TMCoreMediator;
import com.ixvoza.netperform.data.DataRequest;

import java.util.ArrayList;
import java.util.List;

public class DataUsageProvider {

  /**
   * Runs buildBuckets off the main thread. onStart is called before it and onResult after it,
   * through a callback that may be null.
   */
  private static class UsageLoadTask extends AsyncTask {

    private long end;
    private UsageCallback callback;
    private long start;

    UsageLoadTask(UsageCallback callback, long start, long end) {
      this.callback = callback;
      this.start = start;
      this.end = end;
    }

    @Override
    protected Object doInBackground(Object ... params) {
      return buildBuckets(params);
    }

    @Override
    protected void onPostExecute(Object result) {
      deliverResult((List<UsageBucket>) result);
    }

    /**
     * A record whose day has no bucket yet gets a new one appended, so the list can extend past
     * the prebuilt days. For example, a record stamped exactly at end, when end is a day start,
     * lands in a new last bucket.
     */
    private static void addRecord(List<UsageBucket> results, CdrData record) {
      if (results.isEmpty()) {
        newBucket(results, record);
      } else {
        UsageBucket bucket = findBucket(results, record.timestamp);
        if (bucket != null) {
          applyRecord(record, bucket);
        } else {
          newBucket(results, record);
        }
      }
    }

    /**
     * Every counted record adds to total. Type codes 14, 15 and 16 also add to home, work or
     * roaming, while type 3 adds to total only; any other type changes nothing.
     */
    private static void applyRecord(CdrData record, UsageBucket bucket) {
      UsageCounts usage = record.direction == 1 ? bucket.sent : bucket.received;
      switch (record.type) {
        case 3:
          usage.total += record.getValue();
          break;
        case 14:
          usage.home += record.getValue();
          usage.total += record.getValue();
          break;
        case 15:
          usage.work += record.getValue();
          usage.total += record.getValue();
          break;
        case 16:
          usage.roaming += record.getValue();
          usage.total += record.getValue();
          break;
      }
    }

    /**
     * Day buckets are created first so that days without messages still appear with zero counts.
     * For example, start at noon of day 1 and end at noon of day 3 give buckets for days 1, 2 and
     * 3.
     */
    protected List<UsageBucket> buildBuckets(Object[] params) {
      List<UsageBucket> results = new ArrayList<UsageBucket>();
      long time = DateUtil.startOfDay(start);
      while (time < end) {
        UsageBucket bucket = new UsageBucket();
        bucket.startTime = DateUtil.startOfDay(time);
        results.add(bucket);
        time += 86400000L;
      }

      // Without a mediator instance, or without SMS records, the empty day buckets are returned as
      // they are.
      TMCoreMediator mediator = TMCoreMediator.getInstance();
      if (mediator != null) {
        CdrData[] smsData = mediator.getSmsCdrs();
        if ((smsData != null) && (smsData.length > 0)) {
          for (CdrData smsRecord : smsData) {
            // Both bounds are inclusive.
            if (smsRecord.timestamp >= start && smsRecord.timestamp <= end) {
              addRecord(results, smsRecord);
            }
          }
        }
      }
      return results;
    }

    protected void deliverResult(List<UsageBucket> results) {
      super.onPostExecute(results);
      if (callback != null) {
        callback.onResult(results);
      }
    }

    /**
     * Linear search on day starts; returns the first bucket of the timestamp's day, or null.
     */
    private static UsageBucket findBucket(List<UsageBucket> results, long timestamp) {
      timestamp = DateUtil.startOfDay(timestamp);
      for (UsageBucket bucket : results) {
        if (bucket.startTime == timestamp) {
          return bucket;
        }
      }
      return null;
    }

    private static void newBucket(List<UsageBucket> results, CdrData record) {
      UsageBucket bucket = new UsageBucket();
      bucket.startTime = DateUtil.startOfDay(record.timestamp);
      applyRecord(record, bucket);
      results.add(bucket);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      if (callback != null) {
        callback.onStart();
      }
    }

  }

  /**
   * startTime of a day bucket is the start of its day; endTime and days change only through merge.
   */
  public static class UsageBucket {
    long startTime = 0;
    long endTime = 0;
    long days = 1;
    UsageCounts sent = new UsageCounts();
    UsageCounts received = new UsageCounts();

    /**
     * Adds another bucket's counts into this one. The first merged bucket sets startTime while it
     * is still 0, and each merge moves endTime to the merged bucket's start.
     */
    public void merge(UsageBucket bucket) {
      if (startTime == 0) {
        startTime = bucket.startTime;
      }
      sent.add(bucket.sent);
      received.add(bucket.received);
      endTime = bucket.startTime;
      days++;
    }
  }

  public interface UsageCallback {

    void onStart();

    void onResult(List<UsageBucket> results);
  }

  /**
   * The returned request wraps the task that has just been started.
   */
  public synchronized DataRequest requestUsage(UsageCallback callback, long start, long end) {
    UsageLoadTask task = new UsageLoadTask(callback, start, end);
    task.execute(AsyncTask.THREAD_POOL_EXECUTOR);
    return new AsyncTaskRequest(task);
  }

  /**
   * Any type not listed falls back to the total.
   */
  public long valueFor(UsageCounts usage, RoamingType type) {
    switch (type) {
      case TOTAL:
        return usage.getTotal();
      case ROAMING:
        return usage.getRoaming();
      case NON_ROAMING:
        return usage.getNonRoaming();
      case HOME:
        return usage.getHome();
      case WORK:
        return usage.getWork();
      default:
        return usage.getTotal();
    }
  }

  public UsageCounts selectDirection(UsageBucket bucket, SmsDirection direction) {
    UsageCounts received = bucket.received;
    UsageCounts sent = bucket.sent;
    if (direction == SmsDirection.RECEIVED) {
      return sent;
    } else if (direction == SmsDirection.SENT) {
      return received;
    } else {
      // Both are added into a new object, so the bucket's own counts stay as they are.
      UsageCounts both = new UsageCounts();
      both.add(received);
      both.add(sent);
      return both;
    }
  }

  /**
   * A bucket is included when its day start lies within from..to, both ends inclusive. A null list
   * gives an empty bucket.
   */
  public UsageBucket sumRange(List<UsageBucket> results, long from, long to) {
    UsageBucket total = new UsageBucket();
    if (results != null) {
      for (UsageBucket bucket : results) {
        if (bucket.startTime >= from && bucket.startTime <= to) {
          total.merge(bucket);
        }
      }
    }
    return total;
  }
}
