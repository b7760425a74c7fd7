package com.tm.config;

import com.tm.config2.PersonalizationManager;
import com.tm.heartbeat.HeartBeatMonitor;
import com.tm.prefs.AppPrefs;
import com.tm.report.ReportListener;
import com.tm.report.ServerResult;
import com.tm.task.TaskManager;

import org.json.JSONObject;

/**
 * Acts on what the server names in its replies to every message: the "config" value is a command
 * code (personalization off, heartbeat on) or the id of a config to download and apply, the
 * "taskdef" value the id of a task definition to download and schedule. One instance serves every
 * core; the core registers it on the sender.
 */
final class ServerCommands implements ReportListener {

    static final ServerCommands INSTANCE = new ServerCommands();

    @Override
    public void onConfigReceived(long configId) {
        TMCoreMediator core = TMCoreMediator.getInstance();
        if (core == null) {
            return;
        }
        if (PersonalizationManager.isSpecialCode(configId)) {
            core.getPersonalization().handleSpecialCode(configId);
        } else if (HeartBeatMonitor.isValidCode(configId)) {
            HeartBeatMonitor.activate(configId);
        } else if (configId != TMCoreMediator.getSettings().getConfigId()) {
            ConfigLoader.loadRemoteConfig(TMCoreMediator.getContext(), configId, TMCoreMediator.getSettings());
        }
    }

    /**
     * The task definition file has the format of a config file; its "tasks" are stored and the
     * schedule is read again.
     */
    @Override
    public void onTaskDefReceived(long taskDefId) {
        TMCoreMediator core = TMCoreMediator.getInstance();
        if (core == null || taskDefId == AppPrefs.getTaskDefId()) {
            return;
        }
        try {
            byte[] data = ConfigLoader.downloadTask(taskDefId);
            if (data != null && data.length > 0) {
                JSONObject taskDef = ConfigLoader.parseJson(data);
                TaskManager.importTasks(taskDef.getJSONArray("tasks"));
                AppPrefs.setTaskDefId(taskDefId);
                core.taskManager.refresh();
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    @Override
    public void onTransmissionStart(ServerResult result) {
    }

    @Override
    public void onTransmissionSuccess(ServerResult result) {
    }

    @Override
    public void onTransmissionFailed(ServerResult result) {
    }
}
