/*
 * Owns one controller and rebuilds its run from a loaded or supplied config. Starting applies the
 * config, starts the tasks and installs fresh statistics. When the tasks cannot start, the run is
 * ended so the stored config is cleared. Stopping finishes the run and clears the statistics.
 */
package com.tm.autotest;

import com.tm.config.TMCoreMediator;
import com.tm.prefs.AppPrefs;

public class AutoTestManager {
	private AutoTestController controller;
	private TaskStatistics statistics;

	public AutoTestManager() {
		controller = new AutoTestController();
	}

	public void start() {
		startFromStorage(false);
	}

	public void startFromStorage(boolean retainSequence) {
		AutoTestConfig config = new AutoTestConfig();
		if (config.loadConfig()) {
			startController(config, retainSequence);
		}

	}

	public void startWithConfig(AutoTestConfig config) {
		startController(config, false);
	}

	public void startController(AutoTestConfig config, boolean retainSequence) {
		if (controller == null)
			controller = new AutoTestController();

		controller.applyConfig(config);
		boolean canStart = controller.startTasks();

		// A false result from startTasks leads finishRun to clear the tasks and the persisted
		// config.
		if (!canStart) {
			controller.finishRun();
		}

		// Marks the sequence active, and from then on applyConfig forces autostart on later
		// configs.
		if (retainSequence)
			AppPrefs.setAutotestSequenceActive(true);

		statistics = new TaskStatistics();
		controller.setStatistics(statistics);
	}

	public void stop() {
		stopController(false);
	}

	public void stopController(boolean clearAutoTestFromPrefs) {
		if (controller != null)
			controller.stopTasks(true);

		if(statistics!=null)
			statistics.clear();

		if (clearAutoTestFromPrefs)
			AppPrefs.setAutotestSequenceActive(false);
	}

	public void appendLog(StringBuilder sb) {
		if (controller != null && controller.getLogger() != null)
			controller.getLogger().appendDump(sb);
	}

	public void recordEvent(CallEvent event) {
		if (controller != null && controller.getLogger() != null)
			controller.getLogger().logEvent(event);
	}

	public AutoTestConfig getConfig() {
		return controller == null ? null : controller.config;
	}

	public void updateConfig(AutoTestConfig newConfig) {
		final AutoTestConfig config = getConfig();
		// A new config replaces the current one only when none is set or its id is greater. The
		// replacement goes through the session's manager rather than this instance.
		if (config == null || newConfig.id > config.id)
			TMCoreMediator.getSession().getAutoTestManager().startWithConfig(newConfig);
	}

	public AutoTestController.AutoTestState getState() {
		return controller == null ? AutoTestController.AutoTestState.NOT_INITIATED : controller.getState();
	}
}
