/*
 * Collects task result snapshots and pushes out each one as it arrives. Each snapshot goes out as
 * a Base64 payload tagged LOGAT, preceded once per batch by a version marker, and also as a
 * semicolon row in a dated CSV dump. appendDump hands over the configuration text and starts a new
 * batch, so the next entry sends the marker again.
 */
package com.tm.autotest;

import android.util.Base64;
import android.util.Log;

import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;
import com.tm.network.SystemInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AutoTestLogger {

	/**
	 * Set by AutoTestController.applyConfig, and it gates logEvent.
	 */
	AutoTestConfig config = null;

	/**
	 * True at start and after clearEntries; while it is true, the next addEntry sends the version
	 * marker first.
	 */
	private boolean needsHeader = true;
	private String configText = "";
	private List<NetworkSnapshot> entries = new ArrayList<>();

	AutoTestLogger() {
	}

	void addEntry(NetworkSnapshot entry) {
		if (entries == null || entry == null) return;
		if (needsHeader) sendVersionMarker();

		entries.add(entry);

		if (TMCoreMediator.getInstance() != null) {
			// The index is the entry's position since the last clear, so the third entry of a
			// batch is sent as e2 followed by its braces.
			int index = entries.size() - 1;
			String serialized = entry.toPipeString();
			byte[] data = serialized.getBytes();
			TMCoreMediator.getInstance().sendPayload("LOGAT",
					"e" + index + "{" + Base64.encodeToString(data, Base64.NO_WRAP) + "}");
		}

		List<String[]> list = new ArrayList<>();
		list.add(new String[]{entry.toSemicolonString()});

		// The file name carries the current date, so one day's rows share a file; the header is
		// passed along with every row.
		SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd");
		Logger.logRadioOpt("AutoTestDump_" + df.format(SystemInfo.getCurrentDate()), getCsvHeader(), list);
	}

	private void sendVersionMarker() {
		if (TMCoreMediator.getInstance() != null) {
			TMCoreMediator.getInstance().sendPayload("LOGAT", "v{5}");
		}
		needsHeader = false;
	}

	private void clearEntries() {
		if (entries != null) {
			entries.clear();
		}
		needsHeader = true;
	}

	private String getCsvHeader() {
		StringBuilder sb = new StringBuilder();

		sb.append("TaskType");
		sb.append(";").append("TaskID");
		sb.append(";").append("TaskInit TS");
		sb.append(";").append("TaskEnd TS");
		sb.append(";").append("TaskFinished");
		sb.append(";").append("TaskResult");
		sb.append(";").append("BlockingTaskType");
		sb.append(";").append("BlockingTaskID");

		sb.append(";").append("BatteryLevel [%]");
		sb.append(";").append("BatteryState");
		sb.append(";").append("BatteryPluggedState");

		sb.append(";").append("RadioOn");

		sb.append(";").append("AppUpTimeSinceLastProfileTransmission [s]");
		sb.append(";").append("AppRestartsSinceLastProfileTransmission [n]");
		sb.append(";").append("DeviceRestartsSinceLastProfileTransmission [n]");

		sb.append(";").append("AppUptime [s]");
		sb.append(";").append("MemoryTotalPrivateDirty [kB]");
		sb.append(";").append("MemoryTotalSharedDirty [kB]");
		sb.append(";").append("MemoryTotalPss [kB]");

		return sb.toString();
	}

	/**
	 * Appends ATCFG with braces only when the config text is non-empty, then clears the entries
	 * whether or not anything was appended.
	 */
	public void appendDump(StringBuilder sb) {
		String buf = buildConfigDump();
		if (buf != null && buf.length() > 0) {
			sb.append(buf);
		}
		clearEntries();
	}

	private String buildConfigDump() {
		StringBuilder sb = new StringBuilder();
		if (configText.length() > 0) {
			sb.append("ATCFG").append("{");
			sb.append(configText);
			sb.append("}");
		}
		return sb.toString();
	}

	void setConfigText(String value) {
		this.configText = value;
	}

	void logEvent(CallEvent ev) {
		// Writes the event to the Android log only when a config is set and has logging enabled.
		if (config == null || !config.loggingEnabled)
			return;

		Log.i("RO_APCLog", ev.toString());
	}
}
