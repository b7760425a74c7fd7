package com.tm.autotest;

import com.tm.common.DateUtil;
import com.tm.config.DataUsageState;
import com.tm.config.TMCoreMediator;
import com.tm.trace.battery.BatteryRecord;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;

/**
 * Captures the task and device state as one delimited record, and the field order in buildString
 * is the record format.
 */
public class NetworkSnapshot {	
	
	private AutoTestTypes.TaskType	networkType = AutoTestTypes.TaskType.UNDEFINED;
	private long					sourceId = 0;
	long							startTime = 0;
	private long					endTime = 0;
	public boolean					dataFlag = false;
	private AutoTestTypes.TaskStatus			runState =  AutoTestTypes.TaskStatus.INIT;
	AutoTestTypes.TaskType blockingType = AutoTestTypes.TaskType.UNDEFINED;
	long							blockingId = 0;
	private int						batteryLevel = -1;
	private int						batteryStatus = -1;
	private int						chargeStatus = -1;
	/**
	 * Read when the object is created, including custom snapshots, which never refresh it.
	 */
	private boolean					radioOn = NetworkUtil.isNetworkConnected();
	private long					lastSample = 0;
	private int						sampleCount = 0;
	private int						sampleLimit = 0;
	private int						primaryRat = 0;
	private int						secondaryRat = 0;
	private int						tertiaryRat = 0;
	private long					lastChangeTime = 0;
	private String					customPrefix = "";
	private String					customSuffix = "";
	private boolean					customSnapshot = false;

	/**
	 * Creates a snapshot of the current state for the given request
	 */
	NetworkSnapshot(AutoTask request) {
		
		// The start time is taken before any device state is read.
		startTime = SystemInfo.getCurrentTimeMillis();
		
		if ( request != null ) {
			networkType = request.type;
			sourceId = request.taskId;
		}
		
		// Battery data is loaded here and then loaded again inside captureFrom through
		// loadDeviceState.
		loadNetworkInfo();
		captureFrom( request );
	}

	/**
	 * A custom snapshot skips all device reads and prints only prefix, separator and suffix.
	 */
	NetworkSnapshot( String prefix, String suffix ) {

		this.customSnapshot = true;
		this.customPrefix = prefix;
		this.customSuffix = suffix;
	}

	
	
	private void loadNetworkInfo() {
		
		//load stuff based on the current state		
		BatteryRecord record = TMCoreMediator.getInstance().getCellState();
		this.chargeStatus = record.getPlugged();
		this.batteryLevel = record.getLevel();
		this.batteryStatus = record.getStatus();
	
	}
	

	/**
	 * Updates the snapshot from the given request
	 * 
	 * @param request
	 */
	void captureFrom(AutoTask request) {

		if (request != null) {
			dataFlag = request.ready;
			// The end time only changes when a request is given, but device state is refreshed
			// either way.
			endTime = SystemInfo.getCurrentTimeMillis();
			runState = request.status;
		}

		loadDeviceState();

	}
	
	
	private void loadDeviceState() {
		
		loadNetworkInfo();
		
		
		radioOn = NetworkUtil.isNetworkConnected();
		DataUsageState cfg = TMCoreMediator.getConfig();
		
		if ( cfg != null ) {
			cfg.accumulatePause();
			lastSample = cfg.getLdrt();
			sampleCount = cfg.getUt();
			sampleLimit = cfg.getMp();
		}
		
		// Calls getProcessMemory three times, so the three values can come from different
		// readings.
		primaryRat = SystemInfo.getProcessMemory().pss;
		secondaryRat = SystemInfo.getProcessMemory().privateDirty;
		tertiaryRat = SystemInfo.getProcessMemory().sharedDirty;
		
		lastChangeTime = TMCoreMediator.getElapsedSeconds();
		
	}

	/**
	 * The pipe form uses numeric codes and formatted dates.
	 */
	StringBuilder toPipeBuilder() {
		return buildString("|", false, true);
	}

	/**
	 * The semicolon form uses enum names, true/false and raw epoch millis.
	 */
	StringBuilder toSemicolonBuilder() {
		
		return buildString(";", true, false);
	}

	private StringBuilder buildString(String sep, boolean useStatesDescriptions, boolean showDates) {

		StringBuilder sBuild = new StringBuilder();

		// This returns early, so none of the fields below appear in a custom record.
		if (this.customSnapshot) {

			return sBuild.append( this.customPrefix ).append( sep ).append( this.customSuffix );

		}

		// Both branches must emit the same number of fields so that the two formats keep the same
		// column positions.
		if (useStatesDescriptions == true) {
			sBuild.append(networkType.toString());
		} else {
			sBuild.append(networkType.getCode());
		}
		sBuild.append(sep);
		sBuild.append(String.valueOf(sourceId));
		sBuild.append(sep);
		sBuild.append(formatTime(startTime, showDates));
		sBuild.append(sep);
		sBuild.append(formatTime(endTime, showDates));
		

		if (useStatesDescriptions == true) {
			sBuild.append(sep);
			sBuild.append(String.valueOf(dataFlag));
			sBuild.append(sep);
			sBuild.append(runState.toString());
			sBuild.append(sep);
			sBuild.append(blockingType.toString());
		} else {
			sBuild.append(sep);
			sBuild.append(dataFlag ? "1" : "0");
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
		sBuild.append(chargeStatus);

		if (useStatesDescriptions == true) {
			sBuild.append(sep);
			sBuild.append(String.valueOf(radioOn));
		} else {
			sBuild.append(sep);
			sBuild.append((radioOn == true) ? "1" : "0");
		}

		sBuild.append(sep);
		sBuild.append(lastSample);
		sBuild.append(sep);
		sBuild.append(sampleCount);
		sBuild.append(sep);
		sBuild.append(sampleLimit);
		sBuild.append(sep);
		sBuild.append(lastChangeTime);

        sBuild.append(sep);
        sBuild.append(primaryRat);
        sBuild.append(sep);
        sBuild.append(secondaryRat);
        sBuild.append(sep);
        sBuild.append(tertiaryRat);

		return sBuild;

	}

	/**
	 * Gets the timestamp as a date
	 * 
	 * @param timeSt
	 * @param formatDates
	 */
	private String formatTime(long timeSt, boolean formatDates) {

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
