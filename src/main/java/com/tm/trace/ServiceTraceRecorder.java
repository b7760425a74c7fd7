/*
 * Records service lifecycle events as short tagged trace strings, writes each one to the log and
 * sends it as a "TMS" payload through the core mediator. The first onTraceEvent call lazily reads
 * the tracing feature flag and registers the recorder as a battery listener. Battery updates then
 * emit one "ton"/"toff" pair describing the previous run. After that they keep the persisted
 * service-off timestamp within five minutes of the current time.
 */
package com.tm.trace;

import android.content.Intent;

import com.tm.common.DateUtil;
import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;
import com.tm.config2.FeatureFlags;
import com.tm.monitor.BatteryListener;
import com.tm.monitor.ListenerRegistry;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;

public class ServiceTraceRecorder implements BatteryListener {

	// Codes for traces
	public enum TraceEvent
	{

		// @formatter:off
		OnStartFromRebootIntent		(0, "srb"),
		/**
		 * Kept in the enum but marked deprecated; its tag is still written if the event is traced.
		 */
		@Deprecated OnStartFromAlarmManager	(1, "sam"),
		OnStartFromUserInteraction	(2, "sui"),
		OnStartFromConfigUpdate		(3, "scu"),
		OnStartFromHeartBeatService	(4, "shb"),
		OnStartFromAndroidSystem	(5, "sas"),

		OnFinishByROContext			(6, "frc"),
		OnFinishByStopSelf			(7, "fss"),
		OnFinishByConfigUpdate		(8, "fcu"),
		OnFinishByHeartBeatService	(9, "fhb"),
		
		OnCreate					(10, "oc"),
		OnStartCommand				(11, "osc"),
		OnLowMemory					(12, "olm"),
		OnTrimMemory				(13, "otm"),
		OnTaskRemoved				(14, "otr"),
		OnDestroy					(15, "od"),
		OnNewMessagePeriod			(16, "nmp"),
		OnInitializeTMServiceTrace	(17, "its"),
		OnStartFromScheduler		(18, "sfs"),
		OnStartScheduledAfterReboot	(19, "ssar");
		// @formatter:on
		
		private final int code;
		private final String tag;

		TraceEvent(int code, String tag) {
			this.code = code;
			this.tag = tag;
		}
	}

	/**
	 * Holds the construction time until the first battery update uses it, then -1, which marks the
	 * one-time start/stop traces as done.
	 */
	private long startTime = -1;
	/**
	 * Mirrors the service-off timestamp persisted in AppPrefs and is compared with the current
	 * time on every battery update.
	 */
	private long stopTime = -1;
	/**
	 * Stays false unless initialize finds a non-null configuration whose trace flag is set.
	 */
	private boolean traceEnabled = false;
	private boolean initialized = false;
	private ListenerRegistry listenerRegistry = null;

	public ServiceTraceRecorder() {
		startTime = SystemInfo.getCurrentTimeMillis();
		initialized = false;
	}

	@Override
	public void onBatteryChanged(Intent batteryStatus) {
		// The first battery update after construction emits "ton" with the construction time and
		// "toff" with the off timestamp stored earlier in preferences.
		if (startTime != -1) // just started
		{
			onTraceEvent(ServiceTraceRecorder.TraceEvent.OnInitializeTMServiceTrace);

			String startTrace = "ton{" + DateUtil.formatTimestamp(startTime) + "}";
			emitTrace(startTrace);
			stopTime = AppPrefs.getServiceOffTimestamp();
			String stopTrace = "toff{" + DateUtil.formatTimestamp(stopTime) + "}";
			emitTrace(stopTrace);

			startTime = -1;
			stopTime = startTime + 1000;
			AppPrefs.setServiceOffTimestamp(stopTime);
		}

		long curr = SystemInfo.getCurrentTimeMillis();
		// The limit is 5*60*1000 = 300000 ms: a stored time of 10:00 is kept at 10:04 but replaced
		// at 10:06, so the persisted off time trails the last battery update by at most about five
		// minutes.
		if (Math.abs(stopTime - curr) > 5 * 60 * 1000) {
			stopTime = curr;
			AppPrefs.setServiceOffTimestamp(stopTime);
		}
	}

	/**
	 * Initialization runs on the first call even when tracing turns out to be disabled; while
	 * disabled, events are dropped without output.
	 */
	public void onTraceEvent(TraceEvent event) {
		if (!initialized) {
			initialize();
		}
		if (traceEnabled) {
			writeTrace(event);
		}
	}

	private void initialize() {
		// Set before any lookup, so a null configuration or registry never causes a retry on later
		// events.
		this.initialized = true;

		// check configuration
		FeatureFlags featureFlags = TMCoreMediator.getConfiguration();
		if (featureFlags != null) {
			traceEnabled = featureFlags.isTmsTrace();
		}

		// register as listener
		listenerRegistry = TMCoreMediator.getInstance().getNetworkMonitor();
		if(listenerRegistry != null) {
			listenerRegistry.addBatteryListener(this);
		}
	}

	private void writeTrace(TraceEvent event) {
		// A null event produces no trace.
		if (event == null) {
			return;
		}

		long currentTimeInMs = SystemInfo.getCurrentTimeMillis();
		long elapsedRealtime = SystemInfo.getElapsedRealtime();
		int elapsedTime = TMCoreMediator.getElapsedSeconds();

		// Format: tag{timestamp|elapsedRealtime|elapsedSeconds}, e.g. "oc{...|1024|60}".
		String message = event.tag + "{" + DateUtil.formatTimestamp(currentTimeInMs) + "|" + elapsedRealtime + "|" + elapsedTime + "}";
		emitTrace(message);
	}

	private void emitTrace(String message) {
		// Only the log write is skipped for a null message.
		if (message != null) {
			Logger.logInfo("RO.TMServiceTrace", message);
		}
		TMCoreMediator.getInstance().sendPayload("TMS", message);
	}

}
