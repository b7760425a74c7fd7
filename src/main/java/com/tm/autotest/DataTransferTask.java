package com.tm.autotest;

import com.tm.autotest.AutoTestTypes.ConditionResult;
import com.tm.config.TMCoreMediator;
import com.tm.config.TraceMonitor;
import com.tm.trace.battery.BatteryRecord;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.report.NetworkSender;
import com.tm.report.ReportConfig;
import com.tm.report.ReportListener;
import com.tm.report.ServerResult;
import com.tm.prefs.AppPrefs;

/**
 * Auto test task that sends the collected trace data once the run conditions are met
 */
public class DataTransferTask implements TaskRunCallbacks, ReportListener {
	private AutoTask		request;
	private TaskListener	listener;
	private DataConfig		config;

	/**
	 * With a null request or listener, config stays null, and every check below then falls back to
	 * its "no restriction" default.
	 */
	DataTransferTask(TaskListener listener, AutoTask request) {
		this.request = request;
		this.listener = listener;

		if (this.request != null && this.listener != null) {
			this.config = this.request.dataTask;
		} else {
			return;
		}
	}

	@Override
	public void onTaskDefReceived(long taskDefVersion) {
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onTransmissionFailed(ServerResult result) {
		if (listener != null) {
			listener.onTaskAborted(request);
		}
	}

	/**
	 * A successful transmission counts as a finished task and moves the last transfer time
	 * forward, which restarts the delay window checked in checkTransferDelay.
	 */
	@Override
	public void onTransmissionSuccess(ServerResult result) {

		if (listener != null) {

			listener.onTaskFinished(request);
		}
		// update the last time we succesfully send a transfer
		AppPrefs.setAutoTestMsgTrans(SystemInfo.getCurrentTimeMillis());
	}

	@Override
	public void onConfigReceived(long configVersion) {
	}

	@Override
	public void onTransmissionStart(ServerResult result) {

	}

	@Override
	public void onRunStart() {

		// initial checks to start the data transfer
		AutoTestTypes.ConditionResult runResult = checkConditions();

		// A failing condition is recorded on the request so the listener can see the reason when
		// the task is aborted.
		if (runResult != AutoTestTypes.ConditionResult.PASSED) {

			if (request != null) {
				request.status = AutoTestTypes.TaskStatus.RUN_CONDITION_FAILED;
				request.conditionResult = runResult;
				if (listener != null) {
					listener.onTaskAborted(request);
				}
			}

			return;

		}

		TMCoreMediator m = TMCoreMediator.getInstance();

		if (m != null) {

			// Preallocates roughly 500000 chars so that appending the trace does not trigger
			// repeated buffer growth.
			StringBuilder builder = new StringBuilder(500000);
			TraceMonitor session = TMCoreMediator.getSession();

			// With no session nothing is sent and the listener is never told the task started or
			// ended.
			if (session != null) {

				// add the current device and active trace data

				if (listener != null) {
					listener.onTaskStarted(request);
				}

				// The trace goes in first and the device info is appended after it; the combined
				// text is what setPayload receives.
				session.appendTrace(builder);

				session.getDeviceInfo().appendTo(builder);

				ReportConfig cfg = new ReportConfig(this).asIncidents().setPayload(builder.toString());

				if (config != null) {
					cfg.setTimeoutSeconds(config.getTimeout());
				}

				NetworkSender.sendInBackground(cfg);
			}

		}
	}

	/**
	 * Checks whether the current conditions are suitable for running the task
	 */
	private AutoTestTypes.ConditionResult checkConditions() {

		// if no data connection return error
		if (NetworkUtil.isNetworkConnected() == false) {
			return AutoTestTypes.ConditionResult.FAILED_REASON_RADIO_OFF;
		}

		// The checks run in a fixed order and the first failure wins, so only one reason is ever
		// reported even when several conditions fail.
		AutoTestTypes.ConditionResult condition = checkBatteryLevel();

		if (condition != AutoTestTypes.ConditionResult.PASSED) {
			return condition;
		}

		condition = checkRatFamily();

		if (condition != AutoTestTypes.ConditionResult.PASSED) {
			return condition;
		}

		condition = checkRatSubtype();

		if (condition != AutoTestTypes.ConditionResult.PASSED) {
			return condition;
		}

		condition = checkExcludedSubtypes();

		if (condition != AutoTestTypes.ConditionResult.PASSED) {
			return condition;
		}

		condition = checkTransferDelay();

		if (condition != AutoTestTypes.ConditionResult.PASSED) {
			return condition;
		}

		return AutoTestTypes.ConditionResult.PASSED;

	}

	/**
	 * Fails when the current network subtype is in the exclusion list
	 */
	private ConditionResult checkExcludedSubtypes() {

		int[] arr = new int[0];

		if (this.config != null) {
			arr = this.config.getExclusions();
		}

		// if there are no exclusions, there is nothing to check
		if (arr.length == 0) {
			return AutoTestTypes.ConditionResult.PASSED;
		}

		// if we are connected, we check if the current connection is not in the
		// list of the excluded connection types
		if (NetworkUtil.isMobileConnected()) {

			int ratsubtype = NetworkTypeResolver.getNetworkSubtype();

			for (int p : arr) {
				if (p == ratsubtype) {
					return ConditionResult.FAILED_DATA_TRANS_NETWORK_TYPE;
				}
			}

		}

		return AutoTestTypes.ConditionResult.PASSED;
	}

	/**
	 * Passes when more than the configured delay has elapsed since the last transfer
	 */
	private ConditionResult checkTransferDelay() {

		// get the last transfer
		long lastTfer = AppPrefs.getAutoTestMsgTrans();
		long currentTime = SystemInfo.getCurrentTimeMillis();
		long delta = currentTime - lastTfer;

		// The default limit of -1 makes any non-negative delta pass. For example, last = 1000 and
		// now = 61000 gives delta 60000, which passes when the delay is 59999 but fails when it is
		// 60000, because the comparison is strict.
		long limit = -1;

		if (this.config != null) {
			limit = this.config.getTransDelay();
		}

		if (delta > limit) {
			return AutoTestTypes.ConditionResult.PASSED;
		} else {
			return ConditionResult.FAILED_DATA_TRANS_DELAY;
		}

	}

	/**
	 * Checks the network class of the current connection against the configured family
	 */
	private ConditionResult checkRatFamily() {

		int ntype = -1;

		// the device needs to be connected to a network of the configured
		// family (2G, 3G, etc)
		// family == -1 is ALL (no restriction)

		if (this.config != null) {
			ntype = this.config.getRatFamily();
		}

		// if we don't have a limit at all, just pass
		if (ntype == -1) {
			return AutoTestTypes.ConditionResult.PASSED;
		}

		// if we are connected we can do it
		if (NetworkUtil.isMobileConnected()) {

			int subtype = NetworkTypeResolver.getNetworkSubtype();

			// The configured family is compared with the ordinal of the network class, so
			// reordering that enum changes what each configured value means.
			if (NetworkTypeResolver.getNetworkClass(subtype).ordinal() == ntype) {
				return ConditionResult.PASSED;
			}
		}

		// Unlike checkExcludedSubtypes, being disconnected fails here whenever a family is configured.
		return ConditionResult.FAILED_DATA_TRANS_NETWORK_TYPE;
	}

	/**
	 * Checks the current network subtype against the configured one
	 */
	private ConditionResult checkRatSubtype() {

		// the device needs to be connected to the configured network subtype
		// network type == -1 is ALL (no restriction to the same network type)

		int ntype = -1;

		if (this.config != null) {
			ntype = this.config.getRatSubtype();
		}

		// if we don't have a limit at all, just pass
		if (ntype == -1) {
			return AutoTestTypes.ConditionResult.PASSED;
		}

		// if we are connected, we just need to compare the current network
		// subtype to be equal to the configured one
		if (NetworkUtil.isMobileConnected()) {

			int subtype = NetworkTypeResolver.getNetworkSubtype();

			if (subtype == ntype) {
				return ConditionResult.PASSED;
			}
		}

		return ConditionResult.FAILED_DATA_TRANS_NETWORK_TYPE;
	}

	/**
	 * Fails when the battery is below the configured limit and the device is not charging
	 */
	private ConditionResult checkBatteryLevel() {

		int battlimit = -1;

		if (this.config != null) {
			battlimit = this.config.getBatteryLimit();
		}

		if (battlimit == -1) {
			return AutoTestTypes.ConditionResult.PASSED;
		}

		// check the power and battery level
		BatteryRecord record = TMCoreMediator.getInstance().getBatteryState();
		int pStatus = record.getPlugged();

		// Below the limit the check still passes while the device is on AC, USB or wireless power;
		// at or above the limit it always passes.
		if (record.getLevel() < battlimit) {

			// not charging
			if (pStatus != android.os.BatteryManager.BATTERY_PLUGGED_AC && pStatus != android.os.BatteryManager.BATTERY_PLUGGED_USB
					&& pStatus != android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS) {
				return ConditionResult.FAILED_REASON_BATTERY_LEVEL;
			} else {
				return ConditionResult.PASSED;
			}
		}

		return ConditionResult.PASSED;
	}

	@Override
	public void onRunEnd() {

	}
}
