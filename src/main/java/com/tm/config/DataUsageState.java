/*
 * Collects counters and pause time between accounting reports and writes them out as one JSON
 * object. The increment methods and accumulatePause gather data. appendAccounting serializes the
 * current values and then resets the counters, so each report covers only the span since the one
 * before. pttStart and lastTime are the time anchors, and the getters and setters expose the raw
 * fields under short names.
 */
package com.tm.config;

import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;

import com.tm.json.JsonObject;

public final class DataUsageState {

	private long pttStart = 0;
	private int pausedSeconds = 0;
	private int arsCount = 0;
	private long lastTime = 0;
	private int pdrsCount = 0;
	private int pmpCount = 0;
	private long plmValue = 0;

	public void incrementPmp() {
		this.pmpCount++;
	}

	public void incrementPdrs() {
		this.pdrsCount++;
	}

	public void incrementArs() {
		this.arsCount++;
	}

	/**
	 * Adds the whole seconds elapsed since the previous call. When lastTime is still 0, or the
	 * clock has not advanced, the call only sets the anchor. Example: lastTime 10000 and now 13500
	 * add 3 seconds.
	 */
	public void accumulatePause() {
		long now = SystemInfo.getElapsedRealtime();
		if (lastTime > 0 && now > lastTime) {
			pausedSeconds += (now - lastTime) / 1000;
		}
		lastTime = now;
	}

	public void appendAccounting(StringBuilder buf, long trafStartTime, long currentTime) {
		JsonObject obj = new JsonObject();
		if (pttStart > 0) {
			// Left out until pttStart has been set by an earlier report or by setLt. Example:
			// trafStartTime 90000 and pttStart 30000 give a ptt of 60.
			int ptt = (int) ((trafStartTime - pttStart) / 1000);
			obj.putLong("ptt", ptt);
		}
		// Adds the still-open span from lastTime to currentTime, which accumulatePause has not yet
		// folded into pausedSeconds.
		int paut = pausedSeconds + (int) ((currentTime - lastTime) / 1000);
		obj.putLong("paut", paut);
		obj.putLong("pars", arsCount);
		obj.putLong("pdrs", pdrsCount);
		obj.putLong("pmp", pmpCount);
		obj.putTimestamp("plm", plmValue);
		obj.putLong("preb", AppPrefs.getRebootNumber());
		buf.append(obj.toString());
		reset(trafStartTime, currentTime);
	}

	/**
	 * Starts the next reporting span with the two times as new anchors. Counters and the stored
	 * reboot number go to 0, while plmValue is kept.
	 */
	private void reset(long trafStartTime, long currentTime) {
		pttStart = trafStartTime;
		lastTime = currentTime;
		pausedSeconds = 0;
		arsCount = 0;
		pdrsCount = 0;
		pmpCount = 0;
		AppPrefs.setRebootNumber(0);
	}

	public long getPlmValue() {
		return plmValue;
	}

	public long getLt() {
		return pttStart;
	}

	public void setLt(long pttStart) {
		this.pttStart = pttStart;
	}

	public int getUt() {
		return pausedSeconds;
	}

	public void setUt(int pausedSeconds) {
		this.pausedSeconds = pausedSeconds;
	}

	public int getRsa() {
		return arsCount;
	}

	public void setRsa(int arsCount) {
		this.arsCount = arsCount;
	}

	public long getLdrt() {
		return lastTime;
	}

	public void setLdrt(long lastTime) {
		this.lastTime = lastTime;
	}

	public int getRsd() {
		return pdrsCount;
	}

	public void setRsd(int pdrsCount) {
		this.pdrsCount = pdrsCount;
	}

	public int getMp() {
		return pmpCount;
	}

	public void setMp(int pmpCount) {
		this.pmpCount = pmpCount;
	}

	public void setPlmValue(long plmValue) {
		this.plmValue = plmValue;
	}
}
