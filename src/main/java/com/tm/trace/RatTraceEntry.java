/*
 * One day's total time on one network type and roaming state; equality covers day, type and
 * roaming, so durations of matching periods merge into one entry.
 */
package com.tm.trace;

import com.tm.networktype.NetworkTypeResolver;
import com.tm.networktype.NetworkTypeResolver.NetworkClass;
import com.tm.networktype.NetworkTypeResolver.NetworkType;

/**
 * RAT and roaming duration entry of one day
 */
public class RatTraceEntry {

	public long time = 0L;
	public int networkType = NetworkType.UNKNOWN.getCode();
	public boolean roaming = false;
	public long duration = 0L;

	public  NetworkClass getNetworkType() {
		return NetworkTypeResolver.getNetworkClass(networkType);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RatTraceEntry)) {
			return false;
		}

		RatTraceEntry e2 = (RatTraceEntry) obj;
		// duration is left out so a new period matches the day's existing entry; hashCode uses the
		// same three fields.
		return e2.time == time && e2.networkType == networkType && e2.roaming == roaming;
	}

	@Override
	public int hashCode() {
		int result = Long.valueOf(time ^ (time >>> 32)).intValue();
		result = 31 * result + networkType;
		result = 31 * result + (roaming ? 1 : 0);
		return result;
	}

	void addDuration(RatTraceEntry rhs) {
		duration += rhs.duration;
	}

}
