/*
 * Serves statistics queries for the current session: call record counts, traffic and voice
 * history, battery traces and a connection success score. getInstance returns the session's
 * provider, or null when there is no session. History requests check their timestamps with
 * TimestampValidator and then delegate to the matching loader, returning its DataRequest. Battery
 * traces are read on an AsyncTask and passed to a TracesCallback once the task completes.
 */
package com.tm.config;

import android.os.AsyncTask;

import com.tm.networktype.NetworkTypeResolver.NetworkScope;
import com.tm.common.Preconditions;
import com.tm.common.AsyncTaskRequest;
import com.tm.common.DataHelper;
import com.tm.common.DateUtil;
import com.tm.trace.battery.BatteryRecord;
import com.tm.trace.battery.BatteryTracer;
import com.tm.traffic.history.VoiceHistoryLoader;
import com.tm.traffic.history.TimeRounder;
import com.tm.signal.SignalReporter;
import com.tm.signal.WifiLinkSpeedTrace;
import com.tm.x.usage.TrafficHistoryLoader;
import com.ixvoza.netperform.NetPerformException;
import com.ixvoza.netperform.data.DataRequest;

import java.util.TreeMap;

public class StatisticsProvider {
  public interface TracesCallback {
    void onTracesLoaded(TreeMap<Long, BatteryRecord> traces);
  }

  private WifiLinkSpeedTrace wifiLinkSpeedTrace = null;
  private SignalReporter signalReporter = null;

  StatisticsProvider() {
  }

  public static StatisticsProvider getInstance() {

    if (TMCoreMediator.getSession() != null) {
      return TMCoreMediator.getSession().getStatisticsProvider();
    } else {
      return null;
    }
  }

  /**
   * The three index arrays go to sumCdrs as the ringing, offered and dropped selections; six
   * counts come back in that order, first with final argument 0, then with 1.
   */
  public int[] countSamples(long start, long end) {
    return countInRanges(start, end,
        new int[] { 0, 5, 8 },
        new int[] { 1, 6, 9 },
        new int[] { 2, 7, 10 });
  }

  /**
   * Slots 0-2 take sumCdrs with final argument 0 and slots 3-5 with final argument 1, both in
   * ringing, offered, dropped order; e.g. result[4] is the offered count for argument 1.
   */
  private int[] countInRanges(long start, long end, int[] ringing, int[] offered, int[] dropped) {

    int numOfEventTypes = 3;
    int[] result = new int[2 * numOfEventTypes];

    for (int i = 0; i < 2 * numOfEventTypes; i++) {
      result[i] = 0;
    }

    DataHelper helper = TMCoreMediator.getDataCollector();

    int ringingCount = helper.sumCdrs(start, end, ringing, 0);
    int offeredCount = helper.sumCdrs(start, end, offered, 0);
    int droppedCount = helper.sumCdrs(start, end, dropped, 0);

    result[0] = ringingCount;
    result[1] = offeredCount;
    result[2] = droppedCount;

    ringingCount = helper.sumCdrs(start, end, ringing, 1);
    offeredCount = helper.sumCdrs(start, end, offered, 1);
    droppedCount = helper.sumCdrs(start, end, dropped, 1);

    result[0 + numOfEventTypes] = ringingCount;
    result[1 + numOfEventTypes] = offeredCount;
    result[2 + numOfEventTypes] = droppedCount;

    return result;
  }

  public DataRequest requestTraces(TrafficHistoryLoader.PeriodListener listener, long start, long stop)
      throws IllegalArgumentException {
    // Throws IllegalArgumentException before any loader work when the range is not positive and
    // increasing.
    TimestampValidator.validateTimestamps(start, stop);

    TrafficHistoryLoader loader = TrafficHistoryLoader.getInstance();
    return loader.requestPeriods(listener, start, stop);
  }

  public DataRequest requestVoiceHistory(VoiceHistoryLoader.Listener listener, long start, long stop,
      TimeRounder type) throws IllegalArgumentException {

    TimestampValidator.validateTimestamps(start, stop);

    VoiceHistoryLoader mapper = new VoiceHistoryLoader();
    return mapper.load(listener, start, stop, type);
  }

  /**
   * Returns at once; traces arrive later through callback, and the returned AsyncTaskRequest wraps
   * the running task.
   */
  public DataRequest loadTraces(int numberOfDays, TracesCallback callback) {
    AsyncTask<Void, Void, TreeMap<Long, BatteryRecord>> task =
        new TraceLoadTask(numberOfDays, callback).execute();
    return new AsyncTaskRequest(task);
  }

  public Double computeAverageScore(NetworkScope scope) {
    // Uses 30 days, the largest value the range check accepts.
    return computeAverageScore(scope, 30);
  }

  public Double computeAverageScore(NetworkScope scope, int numberOfDays) throws NetPerformException {
    // numberOfDays outside 1..30 is rejected before the session is looked up.
    Preconditions.requireInRange(numberOfDays, 1, 30, "numberOfDays");

    if (TMCoreMediator.getSession() != null) {
      // A one-day window passes 0 to startOfDaysAgo, a 30-day window passes 29.
      long startTime = DateUtil.startOfDaysAgo(numberOfDays - 1);
      int connectCount = TMCoreMediator.getDataCollector().countConnects(startTime, scope);
      int failureCount = TMCoreMediator.getDataCollector().countConnectFailures(startTime, scope);
      // Returns null when no session exists or no connection test was counted, which also avoids
      // division by zero; e.g. 200 tests with 50 failures give 75.0.
      if (connectCount > 0) {
        return roundToHundredths((connectCount - failureCount) * 100.0 / connectCount);
      }
    }

    return null;
  }

  static double roundToHundredths(double value) {
    // Rounds half up to two decimals: 66.66666 becomes 6666.666, rounds to 6667 and returns 66.67.
    return Math.round(value * 100) / 100.0;
  }

  /**
   * doInBackground builds the map off the main thread; onPostExecute then passes it to the
   * callback.
   */
  private static class TraceLoadTask extends AsyncTask<Void, Void, TreeMap<Long, BatteryRecord>> {

    private final int days;
    private final TracesCallback callback;

    public TraceLoadTask(int days, TracesCallback callback) {
      this.days = days;
      this.callback = callback;

    }

    @Override
    protected TreeMap<Long, BatteryRecord> doInBackground(Void... params) {
      return queryTraces(params);
    }

    @Override
    protected void onPostExecute(TreeMap<Long, BatteryRecord> traces) {
      deliverResult(traces);
    }

    protected TreeMap<Long, BatteryRecord> queryTraces(Void... params) {
      BatteryTracer tracer = TMCoreMediator.getSession().getBatteryTracer();
      // Without a tracer an empty map is returned, so the callback gets an empty map rather than
      // null.
      if (tracer != null) {
        return tracer.getTracesForDays(days);
      }
      return new TreeMap<Long, BatteryRecord>();
    }

    protected void deliverResult(TreeMap<Long, BatteryRecord> traces) {
      super.onPostExecute(traces);

      if (callback != null) {
        callback.onTracesLoaded(traces);
      }
    }
  }
}
