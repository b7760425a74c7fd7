/*
 * Drives a configured sequence of automatic tests by arming an alarm broadcast per task, receiving
 * those broadcasts itself, and handing a runnable for the matching task to a thread pool.
 * applyConfig must come before startTasks. startTasks checks the autostart flag, location box and
 * execution period, registers one receiver for all task actions and arms the alarms. Runnables
 * report back through the TaskListener callbacks, which log results, release per-task wake locks
 * and, in queued mode, arm the next task in list order. Start and stop times go to preferences,
 * and lastTaskActivityTime feeds getState.
 */
package com.tm.autotest;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.PowerManager;

import com.tm.common.DateUtil;
import com.tm.common.IntentUtils;
import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.AlarmScheduler;
import com.tm.t.platform.PowerStateProvider;
import com.tm.location.GeoBounds;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsEditor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AutoTestController extends BroadcastReceiver implements TaskListener {
	private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
	private static final Object LOCK = new Object();
	private static final String LOG_TAG = "RO.AutoTestController";
	private static final String EXTRA_TASK_ID = "TASK_EXTRA";
	private static final String WAKELOCK_TAG = "APC Sequence Wakelock";

	/**
	 * Current configuration. It is null until applyConfig runs, and AutoTestManager.getConfig
	 * reads it directly.
	 */
	AutoTestConfig config;

	private Context context;
	private ThreadPoolExecutor executor;
	/**
	 * Backing queue of the executor. resetExecutor reads it to cancel runnables that are still
	 * waiting there.
	 */
	private BlockingQueue<Runnable> taskQueue;
	private AutoTestLogger logger = null;
	private TaskStatistics statistics;
	private List<TaskListener> listeners = null;

	/**
	 * Elapsed-realtime value of the last logged task start or end. A value of 0 means no activity
	 * since the last reset, which getState reports as NOT_INITIATED.
	 */
	private long lastTaskActivityTime = 0;
	/**
	 * These suffixes follow the task type name to form the preference keys for wall-clock start
	 * and stop times, such as the type name followed by _start_ts.
	 */
	private String startKey = "_start_ts";
	private String stopKey = "_stop_ts";

	/**
	 * At most one wake lock is held, because acquireWakeLock drops any existing lock before taking
	 * a new one.
	 */
	private PowerManager.WakeLock wakeLock = null;

	AutoTestController() {
		context = TMCoreMediator.getContext();
		logger = new AutoTestLogger();
		listeners = new ArrayList<>();
		initExecutor();
	}

	private void initExecutor() {
		taskQueue = new LinkedBlockingQueue<>();
		int poolSize = getPoolSize();

		// Core size is the processor count, the maximum is 8 and keep-alive is one second. With an
		// unbounded LinkedBlockingQueue the pool never grows past the core size, so extra
		// runnables wait in the queue.
		executor = new ThreadPoolExecutor(poolSize, 8, 1, keepAliveUnit, taskQueue);
	}

	private static int getPoolSize() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * autoStartTasks is forced on while a sequence is marked active in preferences. Otherwise it
	 * is carried over from the previous config if that config had tasks; failing both, the new
	 * config's own flag stands.
	 */
	void applyConfig(AutoTestConfig newConfig) {
		if (newConfig == null) return;
		// With false, stopTasks cancels the old alarms, receiver and executor but keeps the old
		// stored tasks and saved config.
		stopTasks(false);

		if (AppPrefs.isAutotestSequenceActive())
			newConfig.autoStartTasks = true;
		else if (config != null && !config.tasks.isEmpty())
			newConfig.autoStartTasks = config.autoStartTasks;

		config = newConfig;
		config.saveConfig();
		logger.config = config;
	}

	/**
	 * Returns false when there is no config, the conditions fail or the task list is empty. Only
	 * checkConditions may have added a log entry by then.
	 */
	boolean startTasks() {
		if (config == null) return false;
		if (!isLocationCheckPassed(SystemInfo.getCurrentTimeMillis())) return false;

		final List<AutoTask> tasks = config.tasks;
		if (tasks == null || tasks.isEmpty()) return false;
		
		registerTaskActions(tasks);

		acquireWakeLockForConfig(config);

		// Queued mode arms only the first task, and scheduleNextTask arms each later one as the
		// previous task ends. Otherwise every task gets its own alarm.
		if (config.queued) {
			scheduleAlarm(tasks.get(0));
		} else {
			for (AutoTask t : tasks) scheduleAlarm(t);
		}

		logger.setConfigText(config.appendDescription());

		// Writes both start and stop timestamps right away so getState sees a non-zero
		// lastTaskActivityTime before any task has run.
		for (AutoTask task : tasks) {
			logTaskStart(task);
			logTaskEnd(task);
		}

		return true;
	}

	private boolean isLocationCheckPassed(long timestamp) {
		double lat, lon;

		// Reads the last known location through the session chain and guards each link against
		// null.
		if (TMCoreMediator.getSession() != null && TMCoreMediator.getSession().getLocationTracker() != null
				&& TMCoreMediator.getSession().getLocationTracker().getLastLocation() != null) {
			Location loc = TMCoreMediator.getSession().getLocationTracker().getLastLocation();
			lat = loc.getLatitude();
			lon = loc.getLongitude();
		} else {
			// -1.0 marks an unknown location
			lat = -1.0;
			lon = -1.0;
		}
		return checkConditions(timestamp, lat, lon);
	}

	/**
	 * Rejections are checked in this order: no config, autostart off, outside the bounding box,
	 * outside the execution period. Each one adds a "sar" log entry. The box is tested only when
	 * both coordinates differ from -1.0, so an unknown location passes the area check. The period
	 * counts only when both start and end are positive, and it is half-open: with start 1000 and
	 * end 2000, timestamp 1000 passes and 2000 fails.
	 */
	boolean checkConditions(long timestamp, double lat, double lon) {
		if (config == null) {
			logger.addEntry( new NetworkSnapshot("sar", "empty config"));
			return false;
		}

		final long endTs = config.getEndTime();
		GeoBounds.BoundingBox bb = null;

		if (config.hasBoundingArea()) {
			if (lat != -1.0 && lon != -1.0)
				bb = config.boundingArea;
		}

		if (!config.autoStartTasks) {
			logger.addEntry( new NetworkSnapshot("sar", "no autostart"));
			return false;
		}
		if (bb != null && !GeoBounds.containsPoint(lat, lon, bb)) {
			logger.addEntry( new NetworkSnapshot("sar",
									   "location fail lat: " + lat + " lon: " + lon));
			return false;
		}

		boolean hasExecutionPeriod = (config.startTimestamp > 0 && endTs > 0), inExecutionPeriod = true;

		if (hasExecutionPeriod) {
			inExecutionPeriod = config.startTimestamp <= timestamp && timestamp < endTs;
			if(!inExecutionPeriod) {
				logger.addEntry(new NetworkSnapshot("sar",
										  "out of execution period: " + DateUtil.formatDate(new Date(timestamp))));
			}
		}

		// Equals inExecutionPeriod, which stays true when no period is set.
		return !(hasExecutionPeriod && !inExecutionPeriod);
	}

	/**
	 * Does nothing without config or tasks. isFinished additionally clears the stored tasks and
	 * saved config. In both cases the receiver, listeners, preference timestamps, config-level
	 * wake lock and executor are reset.
	 */
	void stopTasks(boolean isFinished) {
		if (config == null) return;
		
		final List<AutoTask> tasks = config.tasks;
		if (tasks == null || tasks.isEmpty()) return;

		for (AutoTask t : tasks) {
			cancelAlarm(t);
		}
		
		unregisterTaskReceiver();
		clearListeners();

		if (isFinished) finishRun();

		resetTaskLogs();
		releaseWakeLockForConfig(config);
		resetExecutor();
	}

	private void scheduleAlarm(AutoTask task) {
		// The task's experimentPeriod is passed to SystemInfo.scheduleAlarm as the delay for this
		// broadcast.
		final long period = task.experimentPeriod;
		PendingIntent intent = createAlarmIntent(task);
		SystemInfo.scheduleAlarm(intent, period);
		Logger.logInfo(LOG_TAG, "alarm  for delayed event set");
	}

	private void cancelAlarm(AutoTask task) {
		PendingIntent sender = createAlarmIntent(task);
		AlarmScheduler as = ServiceRegistry.getAlarmApi();

		if (sender != null)	as.cancelAlarm(sender);

		Logger.logInfo(LOG_TAG, "canceled alarm for task: " + task.type.toString());
	}

	/**
	 * PendingIntent matching ignores extras. Rebuilding an intent with the same tag and request
	 * code 1 therefore matches the armed PendingIntent, which is what lets cancelAlarm cancel it.
	 */
	private PendingIntent createAlarmIntent(AutoTask task) {
		final Intent intent = new Intent(task.buildTag());
		intent.putExtra(EXTRA_TASK_ID, task.taskId);
		return PendingIntent.getBroadcast(TMCoreMediator.getContext(), 1, intent, 0);
	}

	/**
	 * A single registration covers every task tag, so onReceive has to route each broadcast by its
	 * action and task-id extra.
	 */
	private void registerTaskActions(List<AutoTask> tasks) {
		final IntentFilter filter = new IntentFilter();
		for (AutoTask t : tasks) {
			filter.addAction(t.buildTag());
		}

		if (context != null)
			IntentUtils.registerPrivateReceiver(context, this, filter);
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver is not registered. The
	 * exception is reported instead of propagated, so stopTasks carries on.
	 */
	private void unregisterTaskReceiver() {
		try {
			if (context != null) {
				context.unregisterReceiver(this);
			}
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}
	}

	private void cancelRunnable(AutoTestRunnable value) {
		try {
			value.cancel();
		} catch (Throwable t) {
			TMCoreMediator.reportException(t);
		}
	}

	/**
	 * Only runnables still waiting in the queue are cancelled here. Runnables already executing
	 * are reached only through the interrupt sent by shutdownNow, and a fresh pool is built for
	 * the next start.
	 */
	private void resetExecutor() {
		AutoTestRunnable[] rs = new AutoTestRunnable[taskQueue.size()];
		taskQueue.toArray(rs);
		synchronized (this) {
			for (AutoTestRunnable r : rs) {
				cancelRunnable(r);
			}
		}
		executor.shutdownNow();
		initExecutor();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			final String action = intent.getAction();

			if(action == null || !isTaskAction(action)) return;

			Logger.logInfo(LOG_TAG, "received intent: " + action);

			if (!intent.hasExtra(EXTRA_TASK_ID)) return;

			final long taskId = intent.getLongExtra(EXTRA_TASK_ID, 0);
			final AutoTask task = findTaskById(taskId);

			if (task == null) return;

			if (!isLocationCheckPassed(SystemInfo.getCurrentTimeMillis())){
				onTaskAborted(task);
				stopTasks(true);
				return;
			}

			// A task whose previous run is still executing is left alone; in non-queued mode
			// its alarm is re-armed so it fires again after experimentPeriod.
			if (task.running) {
				if (!config.queued) scheduleAlarm(task);
				return;
			}

			// The lock is taken before the runner is built. If canStartTask refuses, onTaskAborted
			// releases it again for wlanOnly tasks.
			acquireWakeLockForTask(task, config);

			AutoTestRunnable runner = null;
			// Each runnable type gets a fresh taskState before canStartTask, because canStartTask
			// writes the blocking task into taskState. UNDEFINED and unlisted types get no runner,
			// and only unlisted types get a snapshot state.
			switch (task.type) {
				case AUTOSPEEDTEST:
					task.taskState = new SpeedTestRunner(task);
					runner = canStartTask(task) ? new AutoSpeedTestRunnable(this, task) : null;
					if (runner == null) onTaskAborted(task);
					break;
				case CALLEVENT:
					task.taskState = new CallTaskState(task);
					runner = canStartTask(task) ? new SignalTaskRef(this, task, logger) : null;
					if (runner == null) onTaskAborted(task);
					break;
				case DATA_TRANSMISSION_TASK:
					task.taskState = new NetworkSnapshot(task);
					runner = canStartTask(task) ? new DataTransferRef(this, task) : null;
					if (runner == null) onTaskAborted(task);
					break;
				case UNDEFINED:
					break;
				default:
					task.taskState = new NetworkSnapshot(task);
					break;
			}
			// Stored even when null, which replaces any earlier runner on the task.
			task.runner = runner;
			if (runner != null) executor.execute(runner);
			// In non-queued mode tasks repeat every experimentPeriod through this re-arm. In
			// queued mode the next alarm comes from scheduleNextTask.
			if (!config.queued) scheduleAlarm(task);
			
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}
	}

	private boolean isTaskAction(String action) {
		boolean result = false;
		if(config != null && config.tasks != null && !config.tasks.isEmpty()){
			for (AutoTask t : config.tasks) {
				if (t.buildTag().equals(action)) return true;
			}
		}
		return result;
	}

	AutoTask findTaskById(long taskId) {
		if(config != null && config.tasks != null && !config.tasks.isEmpty()){
			for (AutoTask t : config.tasks) {
				// Returns the first task with a matching id, or null.
				if (t.taskId == taskId) return t;
			}
		}
		return null;
	}

	private AutoTask findActiveTask() {
		if(config != null && config.tasks != null && !config.tasks.isEmpty()){
			for (AutoTask t : config.tasks) {
				// A task counts as active while running is set and ready is not.
				if (t.running && !t.ready) return t;
			}
		}
		return null;
	}

	/**
	 * A running task is never started. In queued mode another active task also blocks it: the
	 * blocker's type and id go into taskState, the status becomes BLOCKED and the result is false.
	 * onReceive then aborts the task, and the queue moves on to the following task.
	 */
	private boolean canStartTask(AutoTask task) {
		boolean result = false;

		boolean queued = config != null && config.queued;
		if (!task.running) {
			if (queued) {
				AutoTask activeTask = findActiveTask();
				if (activeTask != null) {
					// queued mode: remember which task is blocking this one
					task.taskState.blockingType = activeTask.type;
					task.taskState.blockingId = activeTask.taskId;
					task.status = AutoTestTypes.TaskStatus.BLOCKED;
				} else
					result = true;
			} else
				result = true;
		}
		return result;
	}

	@Override
	public void onTaskStarted(AutoTask task) {
		if (task != null) {
			notifyListeners(TaskEvent.TASK_STARTED, task);
			task.running = true;
			task.taskState.captureFrom(task);
			Logger.logInfo(LOG_TAG, "task started: " + task.taskState.toSemicolonString());
			logTaskStart(task);
			if (statistics != null) {
				statistics.record(task, TaskStatistics.Outcome.ATTEMPT);
			}
		}
	}

	@Override
	public void onTaskAborted(AutoTask task) {
		if (logger == null || task == null) return;

		notifyListeners(TaskEvent.TASK_ABORTED, task);

		task.ready = true;
		task.taskState.captureFrom(task);
		logger.addEntry(task.taskState);
		Logger.logInfo(LOG_TAG, "task aborted - addLogEntry: " + task.taskState.toSemicolonString());

		task.reset();
		if (config.queued) {
			scheduleNextTask(task);
		}

		logTaskEnd(task);
		releaseWakeLockForTask(task, config);

		if (statistics != null) {
			statistics.record(task, TaskStatistics.Outcome.FAIL);
		}
	}

	@Override
	public void onTaskFinished(AutoTask task) {
		if (logger == null || task == null) return;

		notifyListeners(TaskEvent.TASK_FINISHED, task);

		task.ready = true;
		
		task.taskState.captureFrom(task);
		logger.addEntry(task.taskState);
		Logger.logInfo(LOG_TAG, "task finished - addLogEntry: " + task.taskState.toSemicolonString());

		task.reset();
		if (config.queued) {
			scheduleNextTask(task);
		}

		logTaskEnd(task);
		releaseWakeLockForTask(task, config);

		if (statistics != null) {
			statistics.record(task, TaskStatistics.Outcome.SUCCESS);
		}
	}

	@Override
	public void onTaskProgress(AutoTask task) {
		if (task == null) return;

		notifyListeners(TaskEvent.TASK_PROGRESS, task);
	}

	/**
	 * Arms the task after the given one and wraps from the last back to the first: with three
	 * tasks, ending index 2 arms index 0. A task not in the list gives indexOf -1, so index 0 is
	 * armed.
	 */
	private void scheduleNextTask(final AutoTask task) {
		if (task == null || config == null) return;

		final List<AutoTask> tasks = config.tasks;
		if(tasks==null || tasks.isEmpty()) return;

		int index = tasks.indexOf(task);
		if (index == tasks.size() - 1)
			scheduleAlarm(tasks.get(0));
		else
			scheduleAlarm(tasks.get(index + 1));
	}

	AutoTestLogger getLogger() {
		return logger;
	}

	void finishRun() {
		// Clears the stored tasks and blanks the persisted config text.
		if (config != null) config.clearTasks();
		AppPrefs.setAutotestConfig("");
	}

	private void clearListeners() {
		if (!listeners.isEmpty())
			listeners.clear();
	}

	private void notifyListeners(TaskEvent type, AutoTask task) {
		// The static lock is shared by every controller instance, so notifications from different
		// threads do not interleave.
		synchronized (LOCK) {
			if (!listeners.isEmpty())
				for (TaskListener l : listeners) {
					switch (type) {
						case TASK_STARTED:
							l.onTaskStarted(task);
							break;
						case TASK_ABORTED:
							l.onTaskAborted(task);
							break;
						case TASK_FINISHED:
							l.onTaskFinished(task);
							break;
						case TASK_PROGRESS:
							l.onTaskProgress(task);
							break;
					}
				}
		}
		
	}

	/**
	 * Wall-clock time is stored under the type name plus _start_ts. Tasks of the same type share
	 * one key, so the latest write wins.
	 */
	private void logTaskStart(final AutoTask task) {
		lastTaskActivityTime = SystemInfo.getElapsedRealtime();
		PrefsEditor e = new PrefsEditor();
		e.put(task.type.toString() + startKey, SystemInfo.getCurrentTimeMillis());
		e.apply();
	}

	private void logTaskEnd(final AutoTask task) {
		lastTaskActivityTime = SystemInfo.getElapsedRealtime();
		PrefsEditor e = new PrefsEditor();
		e.put(task.type.toString() + stopKey, SystemInfo.getCurrentTimeMillis());
		e.apply();
	}

	/**
	 * Zeroes the start and stop keys for every TaskType, not just the configured ones, and clears
	 * lastTaskActivityTime so getState reports NOT_INITIATED.
	 */
	private void resetTaskLogs() {
		lastTaskActivityTime = 0;
		PrefsEditor e = new PrefsEditor();
		for (AutoTestTypes.TaskType t : AutoTestTypes.TaskType.values()) {
			e.put(t.toString() + startKey, 0L);
			e.put(t.toString() + stopKey, 0L);
			e.apply();
		}
	}

	void setStatistics(TaskStatistics statistics) {
		this.statistics = statistics;
	}

	/**
	 * The config-level lock is taken in startTasks and released in stopTasks, but only when
	 * acquireWakelock is set.
	 */
	private void acquireWakeLockForConfig(AutoTestConfig config) {
		if (config.acquireWakelock) {
			acquireWakeLock();
		}
	}

	private void releaseWakeLockForConfig(AutoTestConfig config) {
		if (config.acquireWakelock) {
			releaseWakeLock();
		}
	}

	/**
	 * A per-task lock is taken for wlanOnly tasks or when the config asks for a lock.
	 */
	private void acquireWakeLockForTask(AutoTask task, AutoTestConfig config) {
		if (task.wlanOnly || config.acquireWakelock) {
			acquireWakeLock();
		}
	}

	/**
	 * Released at task end only for wlanOnly tasks in configs without the flag, so a config-level
	 * lock outlives individual task ends.
	 */
	private void releaseWakeLockForTask(AutoTask task, AutoTestConfig config) {
		if (task.wlanOnly && !config.acquireWakelock) {
			releaseWakeLock();
		}
	}

	/**
	 * Releases any held lock, then creates and acquires a new FULL_WAKE_LOCK, so repeated calls
	 * replace locks instead of stacking them. If the release throws, the old lock stays and no new
	 * one is made.
	 */
	private void acquireWakeLock() {
		try {
			PowerStateProvider pm = ServiceRegistry.getPowerApi();
			releaseWakeLock();
			if (wakeLock == null) {
				wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, WAKELOCK_TAG);
				if(wakeLock != null) wakeLock.acquire();
			}
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}
	}

	private void releaseWakeLock() {

		try {
			// The field is nulled after release, so a second call does nothing.
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}
	}

	/**
	 * lastTaskActivityTime holds the time of the last task start or end; the elapsed time is compared
	 * against the total duration scaled by 1.25, for example 1000 gives a threshold of 1250.
	 */
	AutoTestState getState() {
		// A missing config and no logged activity since the last reset both count as not started.
		if (config == null || lastTaskActivityTime == 0) return AutoTestState.NOT_INITIATED;

		final long taskPeriod = config.getTotalDuration();
		final long delta = Math.abs(SystemInfo.getElapsedRealtime() - lastTaskActivityTime);

		// suspended once the last task activity is more than 25% overdue
		return delta >= (long) (taskPeriod * 1.25f) ? AutoTestState.SUSPENDED : AutoTestState.ONGOING;
	}

	/**
	 * NOT_INITIATED means no config or no activity; ONGOING means activity is recent; SUSPENDED
	 * means activity is overdue.
	 */
	public enum AutoTestState {
		NOT_INITIATED,
		ONGOING,
		SUSPENDED
	}
}
