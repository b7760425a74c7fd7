package com.tm.config;

import com.tm.common.DataHelper;
import com.tm.common.Logger;
import com.tm.calllog.CallStateTracker;
import com.tm.v.speedtest.ResultHistory;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PushIds;
import com.tm.task.TaskManager;

/**
 * Clears collected data: everything through cleanAll, or the parts selected by the reset flags of
 * the current CoreConfig.
 */
public class DataCleaner {
    private final TraceMonitor traceMonitor;
    private final DataHelper dataHelper;

    /**
     * traceMonitor may be null. dataHelper is needed by every clean method except cleanDatabases,
     * the only one that checks it.
     */
    DataCleaner(TraceMonitor traceMonitor, DataHelper dataHelper) {
        this.traceMonitor = traceMonitor;
        this.dataHelper = dataHelper;
    }

    public void cleanAll() {
        clean(true);
    }

    /**
     * With force, the first eight groups are cleared whatever the flags say. Without a config
     * nothing happens. An exception stops the remaining steps: earlier clears stay done, later
     * ones are skipped, and the error is logged and reported, not rethrown.
     */
    void clean(boolean force) {
        CoreConfig conf = TMCoreMediator.getSettings();
        if (conf == null) {
            return;
        }
        try {
            if (force || conf.isResetAppTraces()) {
                cleanDatabases();
            }
            if (force || conf.isResetSmsData()) {
                cleanSms();
            }
            if (force || conf.isResetVoiceData()) {
                cleanCallLogs();
            }
            if (force || conf.isResetQosTrace()) {
                cleanQos();
            }
            if (force || conf.isResetConnectionSetup()) {
                cleanConnectTests();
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
            // These four are cleared only by their flags, never by cleanAll.
            if (!force) {
                if (conf.isResetScheduledTasks()) {
                    cleanSchedules();
                }
                if (conf.isResetFeedbackTickets()) {
                    cleanFeedback();
                }
                if (conf.isResetSignalStrength()) {
                    cleanSignals();
                }
                if (conf.isResetFaceTime()) {
                    cleanFacetime();
                }
            }
            // Remote settings are applied and push ids cleared only on flag-driven runs, after the
            // selected resets.
            if (!force) {
                AppPrefs.applyRemoteSettings(conf);
                PushIds.clearIds();
            }
        } catch (Exception e) {
            Logger.logException("DataCleaner", e);
            TMCoreMediator.reportException(e);
        }
    }

    public void cleanDatabases() {
        if (traceMonitor != null) {
            traceMonitor.flushDatabases();
        }
        if (dataHelper != null) {
            dataHelper.deleteEntries2();
            dataHelper.clearTotalTraffic();
        }
    }

    public void cleanCallLogs() {
        if (traceMonitor != null) {
            CallStateTracker callTracker = traceMonitor.getRadioCollector();
            if (callTracker != null) {
                callTracker.clearPostCallTickets();
            }
        }
        dataHelper.deleteTotalCalls();
        if (traceMonitor != null) {
            traceMonitor.resetCellInfo();
        }
    }

    public void cleanSms() {
        dataHelper.deleteTotalSms();
        if (traceMonitor != null) {
            traceMonitor.resetTraceUpdate();
        }
    }

    public void cleanRatDurations() {
        if (traceMonitor != null) {
            traceMonitor.stopGpsSampler();
        }
        dataHelper.clearRatDuration();
    }

    public void cleanBattery() {
        if (traceMonitor != null) {
            traceMonitor.stopPowerMonitor();
        }
        dataHelper.clearBattery();
    }

    public void cleanQos() {
        if (traceMonitor != null) {
            traceMonitor.flushTrace();
        }
        dataHelper.clearQos();
    }

    public void cleanConnectTests() {
        dataHelper.clearConnectTest();
    }

    /**
     * The task-definition id returns to 0 only when a TaskManager exists. Stored scheduled tasks
     * are cleared either way.
     */
    public void cleanSchedules() {
        // clear existing task configurations
        TaskManager tm = TMCoreMediator.getInstance().signalMonitor;
        if (tm != null) {
            tm.clearTasks();
            AppPrefs.setTaskDefId(0);
        }
        // clear stored sched-tasks tasks
        dataHelper.clearSchedTasks();
    }

    public void cleanFeedback() {
        if (traceMonitor != null) {
            traceMonitor.getLocationSummary().clear();
        }
        dataHelper.clearFeedbackTickets();
    }

    public void cleanFacetime() {
        if (traceMonitor != null && traceMonitor.scanCollector != null) {
            traceMonitor.scanCollector.clear();
        }
        dataHelper.clearFt();
    }

    public void cleanSignals() {
        if (traceMonitor != null && traceMonitor.networkTracker != null
                && traceMonitor.networkTracker.getTracker() != null) {
            traceMonitor.networkTracker.getTracker().flush();
        }
        dataHelper.clearSignalStrength();
    }
}
