/*
 * Records battery snapshots as the battery changes, keeps them in a map ordered by timestamp,
 * sends each stored snapshot as a tagged payload and writes them to the database in batches. The
 * constructor restores earlier traces from the data collector and registers for screen and battery
 * events. Saving runs in a cycle: shouldSerialize copies traces at or after nextTimestamp into
 * pendingTraces, persist(DataHelper) writes that set, and on success nextTimestamp moves past the
 * newest written key and old traces are purged. The screen, doze, power save and optimization
 * states are static and shared by all instances.
 */
package com.tm.trace.battery;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.tm.common.DataHelper;
import com.tm.common.Logger;
import com.tm.common.PermissionUtil;
import com.tm.common.Persistable;
import com.tm.config.ReportSource;
import com.tm.config.TMCoreMediator;
import com.tm.trace.battery.BatteryStates.DozeState;
import com.tm.trace.battery.BatteryStates.OptimizationState;
import com.tm.trace.battery.BatteryStates.PowerSaveState;
import com.tm.monitor.BatteryListener;
import com.tm.monitor.ScreenListener;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;

import java.util.Set;
import java.util.TreeMap;

public class BatteryTracer implements ReportSource, BatteryListener, ScreenListener, Persistable {

  /**
   * Read by createRecord; refreshStates overwrites all four on each snapshot, so values set by
   * callbacks or the sampling methods last only until the next one.
   */
  private static int displayState = 0;
  private static PowerSaveState powerSaveState = PowerSaveState.UNKNOWN;
  private static DozeState dozeState = DozeState.UNKNOWN;
  private static OptimizationState optimizationState = OptimizationState.UNKNOWN;
  /**
   * Keyed by record timestamp in ms, so two records in the same millisecond keep only the later
   * one.
   */
  TreeMap<Long, BatteryRecord> traces = new TreeMap<Long, BatteryRecord>();
  private TreeMap<Long, BatteryRecord> pendingTraces = new TreeMap<Long, BatteryRecord>();
  private BatteryRecord lastTrace = null;
  /**
   * First timestamp not yet written to the database, kept in AppPrefs across restarts.
   */
  private long nextTimestamp = 0;
  /**
   * -1 and a null lastLevel make the first battery event always stored.
   */
  private int lastStatus = -1;
  private Integer lastLevel = null;


  public BatteryTracer() {
    traces = restoreTraces();
    TMCoreMediator.getInstance().getNetworkMonitor().addScreenListener(this);
    TMCoreMediator.getInstance().getNetworkMonitor().addBatteryListener(this);
    nextTimestamp = AppPrefs.getLastDbStoreTransaction();
    adjustNextTimestamp();
  }

  /**
   * When the saved mark is not past the newest restored key, it moves 10 s beyond it so restored
   * traces are not written again. Example: last key 1,000,000 with saved value 900,000 gives
   * 1,010,000.
   */
  private void adjustNextTimestamp() {
    if (!traces.isEmpty()) {
      long lastTimestamp = traces.lastKey();

      if (lastTimestamp >= nextTimestamp) {
        nextTimestamp = lastTimestamp + 10000;
      }
    }
  }

  /**
   * A null intent gives the all-default record; otherwise missing extras fall back to -1 or
   * unknown status and health, a missing technology to an empty string, and states are re-read
   * just before the record is built so they match this moment.
   */
  private static BatteryRecord createRecord(Intent intent) {

    if (intent == null) {
      return new BatteryRecord();
    }

    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
    int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
    String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
    technology = technology == null ? "" : technology;
    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
        BatteryManager.BATTERY_STATUS_UNKNOWN);
    int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
        BatteryManager.BATTERY_HEALTH_UNKNOWN);
    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

    refreshStates();

    return new BatteryRecord(SystemInfo.getCurrentTimeMillis(), level, status, voltage,
        temperature, technology,
        health, plugged, scale, displayState, dozeState, powerSaveState, optimizationState);
  }

  private static void refreshStates() {
    // displayState
    if (PermissionUtil.isInteractive()) {
      displayState = android.view.Display.STATE_ON;
    } else {
      displayState = android.view.Display.STATE_OFF;
    }

    // powerSaveState
    if (PermissionUtil.isPowerSaveMode()) {
      powerSaveState = PowerSaveState.ACTIVE;
    } else {
      powerSaveState = PowerSaveState.INACTIVE;
    }

    // dozeState
    if (PermissionUtil.isDeviceIdleMode()) {
      dozeState = DozeState.ACTIVE;
    } else {
      dozeState = DozeState.INACTIVE;
    }

    // optimizationState
    if (PermissionUtil.isIgnoringBatteryOptimizations()) {
      // Being exempt from battery optimizations maps to INACTIVE, the reverse sense of the other
      // three checks.
      optimizationState = OptimizationState.INACTIVE;
    } else {
      optimizationState = OptimizationState.ACTIVE;
    }
  }

  @Override
  public void onBatteryChanged(Intent intent) {
    if (intent == null) {
      return;
    }

    try {
      lastTrace = createRecord(intent);

      int status = lastTrace.getStatus();

      boolean store = false;
      int level = lastTrace.getLevel();

      // Any status change stores the record.
      if (lastStatus != status) {
        lastStatus = status;
        store = true;
      }

      // Level changes store only when they differ from the last stored level by more than 4: from
      // 80, a reading of 75 stores and 76 does not. Because lastLevel follows stored readings,
      // slow drift adds up until it passes the threshold.
      if (lastLevel == null) {
        lastLevel = level;
        store = true;
      } else if (Math.abs(lastLevel - level) > 4) {
        lastLevel = level;
        store = true;
      }

      // A stored record goes into the map for the next database write and is also sent as a
      // payload straight away.
      if (store) {
        store(lastTrace);
        persist(lastTrace);
      }
    } catch (Exception e) {
      // Errors go to the error reporter instead of up into the battery callback.
      TMCoreMediator.reportException(e);
    }
  }

  /**
   * Before any battery event arrives, a fresh read of the sticky intent is used.
   */
  public BatteryRecord getCurrentTrace() {
    if (lastTrace == null) {
      return readCurrentTrace();
    } else {
      return lastTrace;
    }
  }

  public static BatteryRecord readCurrentTrace() {
    IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    // A null receiver returns the current sticky battery intent without registering, or null,
    // which createRecord turns into the default record.
    Intent intent = TMCoreMediator.getContext().registerReceiver(null, batteryFilter);

    return createRecord(intent);
  }

  void store(BatteryRecord record) {
    traces.put(record.getTimestamp(), record);
  }

  /**
   * Only the static display state changes, and refreshStates replaces it at the next snapshot.
   */
  public void enableFastSampling() {
    displayState = android.view.Display.STATE_ON;
  }

  public void disableFastSampling() {
    displayState = android.view.Display.STATE_OFF;
  }

  /**
   * Zeroing nextTimestamp and its saved value makes every later trace pending at the next
   * shouldSerialize.
   */
  public void reset() {
    nextTimestamp = 0;
    AppPrefs.setLastDbStoreTransaction(nextTimestamp);
    displayState = android.view.Display.STATE_UNKNOWN;
    traces.clear();
    pendingTraces.clear();
  }

  public TreeMap<Long, BatteryRecord> getTracesForDays(int numberOfDays) {
    TreeMap<Long, BatteryRecord> treeMap = new TreeMap<Long, BatteryRecord>();
    // Seven days looks back 604,800,000 ms from now; the result is a new map, so changing it
    // leaves traces untouched.
    long timeInMilliS = SystemInfo.getCurrentTimeMillis() - numberOfDays * 24L * 60 * 60 * 1000;
    treeMap.putAll(traces.tailMap(timeInMilliS));
    return treeMap;
  }

  void purgeOldTraces(long time) {
    TreeMap<Long, BatteryRecord> treeMap = new TreeMap<Long, BatteryRecord>();
    // Old keys are copied out first because removing from traces while iterating its own headMap
    // view would break the iteration; the cutoff is 35 days before time.
    treeMap.putAll(traces.headMap(time - 35L * 24 * 60 * 60 * 1000));

    if (treeMap.size() > 0) {
      Set<Long> timestampSet = treeMap.keySet();

      for (Long timestamp : timestampSet) {
        traces.remove(timestamp);
      }
    }
  }

  /**
   * A missing collector or any failure yields an empty map, so the tracer starts without history
   * instead of failing construction.
   */
  private TreeMap<Long, BatteryRecord> restoreTraces() {

    try {
      DataHelper collector = TMCoreMediator.getDataCollector();

      if (collector != null) {
        return collector.loadBattery();
      }
    } catch (Exception e) {
      Logger.logExceptionWithMessage("RO.BatteryTrace", e, "restore from database: BatteryTrace");
    }

    return new TreeMap<Long, BatteryRecord>();
  }

  /**
   * Payload is the version tag followed by the compact record, e.g. v{1}bi{t{...}lv{80}...}, sent
   * under tag BAT; nothing is sent while the mediator is null.
   */
  private void persist(BatteryRecord record) {
    if (TMCoreMediator.getInstance() != null && record != null) {
      StringBuilder sb = new StringBuilder(128);

      sb.append(getVersion());
      sb.append(record.toCompactString());

      TMCoreMediator.getInstance().sendPayload(getTag(), sb.toString());
    }
  }

  @Override
  public void persist(DataHelper collector) throws Exception {
    boolean stored = collector.storeBattery(pendingTraces, 35);

    if (stored) {
      flushPending();
    }
  }

  /**
   * Always asks to be saved, replacing pendingTraces with every trace at or after nextTimestamp.
   */
  @Override
  public boolean shouldSerialize() {
    pendingTraces.clear();
    pendingTraces.putAll(traces.tailMap(nextTimestamp));
    return true;
  }

  @Override
  public void finish() {
    // Drops only the pending copy; the traces stay in the map until purged.
    pendingTraces.clear();
  }

  private void flushPending() {
    if (pendingTraces.size() > 0) {
      // Adding one keeps the newest written key out of the next inclusive tailMap; the purge then
      // drops traces more than 35 days older than this mark.
      nextTimestamp = pendingTraces.lastKey() + 1;
      AppPrefs.setLastDbStoreTransaction(nextTimestamp);
      purgeOldTraces(nextTimestamp);
    }
  }

  @Override
  public void onDozeStateChanged(DozeState state) {
    dozeState = state;
  }

  @Override
  public void onPowerSaveChanged(PowerSaveState state) {
    powerSaveState = state;
  }

  @Override
  public String getVersion() {
    return "v{1}";
  }

  @Override
  public ReportSource.MessageHeader getMetadata() {
    return null;
  }

  @Override
  public String getTag() {
    return "BAT";
  }
}
