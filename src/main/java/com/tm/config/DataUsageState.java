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
	 * Adds the whole seconds between this call and the previous one. The first call (lastTime 0),
	 * or a value not past lastTime, only records the time. Example: lastTime 10000, now 12500 adds
	 * 2.
	 */
	public void accumulatePause() {
		long now = SystemInfo.getTrafficBytes();
		if (lastTime > 0 && now > lastTime) {
			pausedSeconds += (now - lastTime) / 1000;
		}
		lastTime = now;
	}

	/**
	 * Writes one JSON object, then resets the counters, so each interval is reported once. "ptt"
	 * is omitted while pttStart is 0, and plmValue is never reset.
	 */
	public void appendTo(StringBuilder buf, long trafStartTime, long currentTime) {
		JsonObject obj = new JsonObject();
		if (pttStart > 0) {
			int ptt = (int) ((trafStartTime - pttStart) / 1000);
			obj.putLong("ptt", ptt);
		}
		// Example: pausedSeconds 5, lastTime 1000, currentTime 4500 gives paut 8.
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

	public long getPttStart() {
		return pttStart;
	}

	public void setPttStart(long pttStart) {
		this.pttStart = pttStart;
	}

	public int getPausedSeconds() {
		return pausedSeconds;
	}

	public void setPausedSeconds(int pausedSeconds) {
		this.pausedSeconds = pausedSeconds;
	}

	public int getArsCount() {
		return arsCount;
	}

	public void setArsCount(int arsCount) {
		this.arsCount = arsCount;
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public int getPdrsCount() {
		return pdrsCount;
	}

	public void setPdrsCount(int pdrsCount) {
		this.pdrsCount = pdrsCount;
	}

	public int getPmpCount() {
		return pmpCount;
	}

	public void setPmpCount(int pmpCount) {
		this.pmpCount = pmpCount;
	}

	public void setPlmValue(long plmValue) {
		this.plmValue = plmValue;
	}
}
