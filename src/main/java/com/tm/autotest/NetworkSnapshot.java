/*
 * Captures task and device state for an auto test task and writes it out as one delimited row. The
 * request constructor stamps the start time, type and id, then captureFrom sets the end time,
 * ready flag and status and reloads battery, connectivity, DataUsageState counters, process memory
 * and uptime. captureFrom can be called again later to refresh these values. The prefix/suffix
 * constructor marks a custom snapshot, whose output is only prefix, separator, suffix. Both output
 * forms come from buildString, which takes the separator and two formatting flags.
 */
package com.tm.autotest;

import com.tm.common.DateUtil;
import com.tm.config.DataUsageState;
import com.tm.config.TMCoreMediator;
import com.tm.trace.battery.BatteryRecord;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;

public class NetworkSnapshot {	
	
	private AutoTestTypes.TaskType	taskType = AutoTestTypes.TaskType.UNDEFINED;
	private long					taskId = 0;
	long							startTime = 0;
	private long					endTime = 0;
	public boolean					taskReady = false;
	private AutoTestTypes.TaskStatus			runState =  AutoTestTypes.TaskStatus.INIT;
	AutoTestTypes.TaskType blockingType = AutoTestTypes.TaskType.UNDEFINED;
	long							blockingId = 0;
	private int						batteryLevel = -1;
	private int						batteryStatus = -1;
	private int						pluggedState = -1;
	/**
	 * This initializer runs for both constructors, so even a custom snapshot queries connectivity
	 * once.
	 */
	private boolean					radioOn = NetworkUtil.isNetworkConnected();
	private long					lastElapsedRealtime = 0;
	private int						pausedSeconds = 0;
	private int						trimMemoryCount = 0;
	private int						memoryPss = 0;
	private int						memoryPrivateDirty = 0;
	private int						memorySharedDirty = 0;
	private long					uptimeSeconds = 0;
	private String					customPrefix = "";
	private String					customSuffix = "";
	private boolean					customSnapshot = false;

	/**
	 * Creates a snapshot of the current state for the given request
	 */
	NetworkSnapshot(AutoTask request) {
		
		startTime = SystemInfo.getCurrentTimeMillis();
		
		if ( request != null ) {
			taskType = request.type;
			taskId = request.taskId;
		}
		
		// captureFrom reloads the battery as part of the device state, so the battery fields end
		// up holding that later read.
		loadBatteryState();
		captureFrom( request );
	}

	/**
	 * Nothing is loaded here; all other fields keep their defaults because buildString returns
	 * before using them.
	 */
	NetworkSnapshot( String prefix, String suffix ) {

		this.customSnapshot = true;
		this.customPrefix = prefix;
		this.customSuffix = suffix;
	}

	
	
	private void loadBatteryState() {
		
		//load stuff based on the current state		
		BatteryRecord record = TMCoreMediator.getInstance().getBatteryState();
		this.pluggedState = record.getPlugged();
		this.batteryLevel = record.getLevel();
		this.batteryStatus = record.getStatus();
	
	}
	

	/**
	 * Updates the snapshot from the given request
	 * 
	 * @param request
	 */
	void captureFrom(AutoTask request) {

		// With a null request, endTime, taskReady and runState keep their previous values, but the
		// device state is still refreshed.
		if (request != null) {
			taskReady = request.ready;
			endTime = SystemInfo.getCurrentTimeMillis();
			runState = request.status;
		}

		loadDeviceState();

	}
	
	
	private void loadDeviceState() {
		
		loadBatteryState();
		
		
		radioOn = NetworkUtil.isNetworkConnected();
		DataUsageState cfg = TMCoreMediator.getDataUsageState();
		
		// Without a DataUsageState, the three counters keep their previous values, which is 0 on
		// the first capture.
		if ( cfg != null ) {
			cfg.accumulatePause();
			lastElapsedRealtime = cfg.getLdrt();
			pausedSeconds = cfg.getUt();
			trimMemoryCount = cfg.getMp();
		}
		
		memoryPss = SystemInfo.getProcessMemory().pss;
		memoryPrivateDirty = SystemInfo.getProcessMemory().privateDirty;
		memorySharedDirty = SystemInfo.getProcessMemory().sharedDirty;
		
		uptimeSeconds = TMCoreMediator.getElapsedSeconds();
		
	}

	StringBuilder toPipeBuilder() {
		// Pipe form: numeric codes, 1/0 flags and dates formatted by DateUtil.
		return buildString("|", false, true);
	}

	StringBuilder toSemicolonBuilder() {
		
		// Semicolon form: enum names, true/false and raw epoch milliseconds.
		return buildString(";", true, false);
	}

	/**
	 * Writes 19 fields with 18 separators in a fixed order. For example, the pipe form starts with
	 * the type code, the id and the formatted start and end times, then "1" or "0" for ready.
	 * Because fields are positional, inserting one shifts every later field.
	 */
	private StringBuilder buildString(String sep, boolean useStatesDescriptions, boolean showDates) {

		StringBuilder sBuild = new StringBuilder();

		if (this.customSnapshot) {

			// For example, prefix "A" and suffix "B" with "|" give "A|B".
			return sBuild.append( this.customPrefix ).append( sep ).append( this.customSuffix );

		}

		if (useStatesDescriptions == true) {
			sBuild.append(taskType.toString());
		} else {
			sBuild.append(taskType.getCode());
		}
		sBuild.append(sep);
		sBuild.append(String.valueOf(taskId));
		sBuild.append(sep);
		sBuild.append(formatTime(startTime, showDates));
		sBuild.append(sep);
		sBuild.append(formatTime(endTime, showDates));
		

		if (useStatesDescriptions == true) {
			sBuild.append(sep);
			sBuild.append(String.valueOf(taskReady));
			sBuild.append(sep);
			sBuild.append(runState.toString());
			sBuild.append(sep);
			sBuild.append(blockingType.toString());
		} else {
			sBuild.append(sep);
			sBuild.append(taskReady ? "1" : "0");
			sBuild.append(sep);
			sBuild.append(runState.getCode());
			sBuild.append(sep);
			sBuild.append(blockingType.getCode());
		}

		sBuild.append(sep);
		sBuild.append(blockingId);
		sBuild.append(sep);
		sBuild.append(batteryLevel);
		sBuild.append(sep);
		sBuild.append(batteryStatus);
		sBuild.append(sep);
		sBuild.append(pluggedState);

		if (useStatesDescriptions == true) {
			sBuild.append(sep);
			sBuild.append(String.valueOf(radioOn));
		} else {
			sBuild.append(sep);
			sBuild.append((radioOn == true) ? "1" : "0");
		}

		sBuild.append(sep);
		sBuild.append(lastElapsedRealtime);
		sBuild.append(sep);
		sBuild.append(pausedSeconds);
		sBuild.append(sep);
		sBuild.append(trimMemoryCount);
		sBuild.append(sep);
		sBuild.append(uptimeSeconds);

        // The memory values come last, after uptime.
        sBuild.append(sep);
        sBuild.append(memoryPss);
        sBuild.append(sep);
        sBuild.append(memoryPrivateDirty);
        sBuild.append(sep);
        sBuild.append(memorySharedDirty);

		return sBuild;

	}

	/**
	 * Gets the timestamp as a date
	 * 
	 * @param timeSt
	 * @param formatDates
	 */
	private String formatTime(long timeSt, boolean formatDates) {

		// Without formatting, the time is printed as epoch milliseconds; an unset endTime prints
		// as 0.
		if (formatDates == false) {
			return String.valueOf(timeSt);
		}

		return DateUtil.formatTimestamp(timeSt);
	}

	String toPipeString() {
		return toPipeBuilder().toString();
	}

	String toSemicolonString() {

		return toSemicolonBuilder().toString();
	}
}
