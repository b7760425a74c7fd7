/*
 * Each kind of collected data has up to two stores to clear: the live trace held by TraceMonitor,
 * when one is present, and the persisted rows behind DataHelper. clean goes through the kinds in a
 * fixed order, doing all of them when forced and otherwise only those whose CoreConfig reset flag
 * is set. A non-forced run then applies the remote settings and clears push ids. Exceptions are
 * logged and reported, not thrown.
 */
package com.tm.config;

import com.tm.common.DataHelper;
import com.tm.common.Logger;
import com.tm.calllog.CallStateTracker;
import com.tm.v.speedtest.ResultHistory;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PushIds;
import com.tm.task.TaskManager;
import com.tm.x.usage.TotalTrafficStore;

/**
 * Clears collected data: everything through resetAll, the counters of one kind through the other
 * reset methods, or the parts selected by the reset flags of the current CoreConfig.
 */
public class TaskPlanner {
    private final TraceMonitor traceMonitor;
    private final DataHelper dataHelper;

    /**
     * traceMonitor may be null. dataHelper is needed by every clean method except resetAppTraffic,
     * the only one that checks it.
     */
    TaskPlanner(TraceMonitor traceMonitor, DataHelper dataHelper) {
        this.traceMonitor = traceMonitor;
        this.dataHelper = dataHelper;
    }

    public void resetAll() {
        clean(true);
    }

    /**
     * Returns without clearing anything when no settings exist, even when called from resetAll.
     */
    void clean(boolean force) {
        CoreConfig conf = TMCoreMediator.getSettings();
        if (conf == null) {
            return;
        }
        // One try block covers every step, so a failure in an early reset skips all later ones.
        // Example: if cleanSms throws, the voice, QoS and later steps do not run.
        try {
            if (force || conf.isResetAppTraces()) {
                resetAppTraffic();
            }
            if (force || conf.isResetSmsData()) {
                cleanSms();
            }
            if (force || conf.isResetVoiceData()) {
                resetVoiceCalls();
            }
            if (force || conf.isResetQosTrace()) {
                resetNetworkUptime();
            }
            if (force || conf.isResetConnectionSetup()) {
                resetDataCalls();
            }
            if (force || conf.isResetSpeedTestHistory()) {
                ResultHistory.clear();
            }
            if (force || conf.isResetBattery()) {
                cleanBattery();
            }
            if (force || conf.isResetRattTrace()) {
                cleanRatDurations();
            }
            // These four are cleared only by their flags, never by resetAll.
            if (!force) {
                if (conf.isResetScheduledTasks()) {
                    cleanSchedules();
                }
                if (conf.isResetFeedbackTickets()) {
                    cleanFeedback();
                }
                if (conf.isResetSignalStrength()) {
                    resetSignalLevel();
                }
                if (conf.isResetFaceTime()) {
                    cleanFacetime();
                }
            }
            // Runs after the resets. resetAll skips it, so a full reset neither applies the remote
            // settings nor clears push ids.
            if (!force) {
                AppPrefs.applyRemoteSettings(conf);
                PushIds.clearIds();
            }
        } catch (Exception e) {
            Logger.logException("TaskPlanner", e);
            TMCoreMediator.reportException(e);
        }
    }

    public void resetAppTraffic() {
        if (traceMonitor != null) {
            traceMonitor.flushDatabases();
            // The traffic held in memory goes too, or today's and the kept days' totals stay.
            TMCoreMediator.getInstance().restartTrafficMonitor();
            traceMonitor.getTotalTrafficStore().clear();
        }
        // Runs even when traceMonitor is null, so persisted traffic is cleared without a live
        // monitor.
        if (dataHelper != null) {
            dataHelper.deleteEntries();
            dataHelper.clearTotalTraffic();
        }
    }

    /**
     * Post-call tickets are cleared and stored call totals deleted before the voice limits are
     * evaluated again.
     */
    public void resetVoiceCalls() {
        if (traceMonitor != null) {
            CallStateTracker callTracker = traceMonitor.getCallStateTracker();
            if (callTracker != null) {
                callTracker.clearPostCallTickets();
            }
        }
        dataHelper.deleteTotalCalls();
        if (traceMonitor != null) {
            traceMonitor.getUsageLimitManager().evaluateVoiceLimits();
        }
    }

    /**
     * The daily totals held in memory go too, or their next persist would write them back.
     */
    public void resetTotalTraffic() {
        // Uses the mediator's store rather than traceMonitor's, so this method works when
        // traceMonitor is null.
        TotalTrafficStore totals = TMCoreMediator.getInstance().getTotalTrafficStore();
        if (totals != null) {
            totals.clear();
        }
        dataHelper.clearTotalTraffic();
    }

    public void cleanSms() {
        dataHelper.deleteTotalSms();
        if (traceMonitor != null) {
            traceMonitor.getUsageLimitManager().evaluateSmsLimits();
        }
    }

    public void cleanRatDurations() {
        if (traceMonitor != null) {
            traceMonitor.clearRatTraceLog();
        }
        dataHelper.clearRatDuration();
    }

    public void cleanBattery() {
        if (traceMonitor != null) {
            traceMonitor.getBatteryTracer().reset();
        }
        dataHelper.clearBattery();
    }

    public void resetNetworkUptime() {
        if (traceMonitor != null) {
            traceMonitor.getQosTracker().clear();
        }
        dataHelper.clearQos();
    }

    /**
     * Clears only the persisted connection-test rows; no in-memory state is touched.
     */
    public void resetDataCalls() {
        dataHelper.clearConnectTest();
    }

    public void cleanSchedules() {
        // clear existing task configurations
        TaskManager tm = TMCoreMediator.getInstance().taskManager;
        // The task definition id goes back to 0 only when a TaskManager exists, while the stored
        // scheduled tasks below are deleted in either case.
        if (tm != null) {
            tm.clearTasks();
            AppPrefs.setTaskDefId(0);
        }
        // clear stored sched-tasks tasks
        dataHelper.clearSchedTasks();
    }

    public void cleanFeedback() {
        if (traceMonitor != null) {
            traceMonitor.getIncidentManager().reset();
        }
        dataHelper.clearFeedbackTickets();
    }

    public void cleanFacetime() {
        if (traceMonitor != null && traceMonitor.faceTimeEntries != null) {
            traceMonitor.faceTimeEntries.clear();
        }
        dataHelper.clearFt();
    }

    public void resetSignalLevel() {
        // The traceMonitor fields may be null, so each level is checked before the histogram is
        // cleared. The persisted signal data is cleared regardless.
        if (traceMonitor != null && traceMonitor.signalHistogramTrace != null
                && traceMonitor.signalHistogramTrace.getTrace() != null) {
            traceMonitor.signalHistogramTrace.getTrace().clearAll();
        }
        dataHelper.clearSignalStrength();
    }
}
