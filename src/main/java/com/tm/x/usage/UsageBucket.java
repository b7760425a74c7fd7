/*
 * One interval of traffic on one kind of network. It holds the interval's byte deltas, the running
 * totals at its end, pre-scaling snapshots, and mobile, Wi-Fi and roaming flags. One constructor
 * opens an empty bucket at a first sample; the other builds a finished bucket from a numeric type
 * code, which getType recovers. merge extends a bucket with a later one, and the compare methods
 * back BucketComparator.
 */
package com.tm.x.usage;

import com.tm.network.SystemInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class UsageBucket {
	
	boolean initialized;
	long startTime;
	long endTime;
	long rxBytes;
	long rxTotal;
	long txBytes;
	long txTotal;
	/**
	 * Values of rxBytes and txBytes before scaleRx or scaleTx reduced them. They stay zero until
	 * scaling happens or a merge adds to them.
	 */
	long rxSnapshot;
	long txSnapshot;
	boolean background;
	boolean roaming;
	
	boolean mobile;
	boolean wifi;
	boolean valid;	
	long usageTime;
	int count;
	
	private UsageBucket() {
		initialized = false;
	}
	
	/**
	 * Opens a bucket with start and end at the first sample and zero deltas, not yet valid. The
	 * counters at that moment are kept as the running totals.
	 */
	public UsageBucket(long firstSample, long currentRxTotal, long currentTxTotal, boolean mobile, boolean wifi) {		
		this.endTime = firstSample;
		this.startTime = firstSample;
		this.txBytes = 0;
		this.rxBytes = 0;
		this.rxTotal = currentRxTotal;
		this.txTotal = currentTxTotal;
		this.mobile = mobile;
		this.roaming = false;
		this.wifi = wifi;
		this.valid = false;
		this.usageTime = 0;
		this.count = 0;
		this.background = false;
	}
	
	public UsageBucket(long start, long end, long rx, long rxEnd, long tx, long txEnd, int type, long usageTime, int records, boolean background) {
		this.startTime = start;
		this.endTime = end;
		this.rxBytes = rx;
		this.rxTotal = rxEnd;
		this.txBytes = tx;
		this.txTotal = txEnd;
		this.rxSnapshot = 0;
		this.txSnapshot = 0;
		this.valid = true;
		this.usageTime = usageTime;
		this.count = records;
		this.background = background;	
				
		// The cases follow a pattern: 2 adds mobile, 4 adds roaming, and an odd code clears wifi.
		// For example, 7 is mobile, not Wi-Fi, roaming. Any other code sets all three flags, and
		// getType later reports it as 6.
		switch(type) {
			case 0:
				mobile = false;
				wifi = true;
				roaming = false;
				break;
			case 1:
				mobile = false;
				wifi = false;
				roaming = false;
				break;
			case 2:
				mobile = true;
				wifi = true;
				roaming = false;
				break;
			case 3:
				mobile = true;
				wifi = false;
				roaming = false;
				break;
			case 4:
				mobile = false;
				wifi = true;
				roaming = true;
				break;
			case 5:
				mobile = false;
				wifi = false;
				roaming = true;
				break;
			case 6:
				mobile = true;
				wifi = true;
				roaming = true;
				break;
			case 7:
				mobile = true;
				wifi = false;
				roaming = true;
				break;
			default:
				mobile = true;
				wifi = true;
				roaming = true;
				break;	
		}
		
		initialized = true;
	}
	
	/**
	 * Uses the private constructor and copies every field.
	 */
	public UsageBucket copy() {
		
		UsageBucket copy = new UsageBucket();
		copy.rxBytes = rxBytes;
		copy.txBytes = txBytes;
		copy.wifi = wifi;
		copy.roaming = roaming;
		copy.mobile = mobile;
		copy.valid = valid;
		copy.background = background;
		copy.rxSnapshot = rxSnapshot;
		copy.startTime = startTime;
		copy.endTime = endTime;
		copy.rxTotal = rxTotal;
		copy.txTotal = txTotal;
		copy.count = count;
		copy.txSnapshot = txSnapshot;
		copy.usageTime = usageTime;
		copy.initialized = initialized;
		return copy; 
	}
	
	public int getType() {
		int t = 0;
		
		// The eight branches cover every flag combination and invert the constructor's switch.
		if (mobile && wifi && !roaming) {
			t = 2;
		} else if (mobile && !wifi && !roaming) {
			t = 3;
		} else if (!mobile && wifi && !roaming) {
			t = 0;
		} else if (!mobile && !wifi && !roaming) {
			t = 1;
		} else if (mobile && wifi && roaming) {
			t = 6;
		} else if (mobile && !wifi && roaming) {
			t = 7;
		} else if (!mobile && wifi && roaming) {
			t = 4;
		} else if (!mobile && !wifi && roaming) {
			t = 5;
		}
		
		return t;
	}
	
	int compareTotal(UsageBucket b) {
	
		// Uses the clamped getters and returns -1, 0 or 1 rather than a difference. Example: rx -5
		// and tx 10 counts as 10.
		long t1 = getRxBytes() + getTxBytes();
		long t2 = b.getRxBytes() + b.getTxBytes();
		
		if (t1 > t2) {
			return 1;
		} else if (t1 == t2) {
			return 0;
		} else {
			return -1;
		}
	}
	
	int compareRx(UsageBucket b) {
		long r = getRxBytes();
		long r2 = b.getRxBytes();
		
		if (r > r2) {
			return 1;
		} else if (r == r2) {
			return 0;
		} else {
			return -1;
		}
	}
	
	int compareTx(UsageBucket b) {
		long t = getTxBytes();
		long t2 = b.getTxBytes();
		
		if (t > t2) {
			return 1;
		} else if (t == t2) {
			return 0;
		} else {
			return -1;
		}
	}
	
	long getRxBytes() {
		return rxBytes > 0 ? rxBytes : 0;
	}
	
	long getTxBytes() {
		return txBytes > 0 ? txBytes : 0;
	}
	
	/**
	 * Only roaming buckets with a snapshot report a delta. Example: scaleRx(4) on 1000 bytes
	 * stores 1000 and leaves 250, so the delta is 750.
	 */
	long getRxDelta() {
		return roaming && rxSnapshot > 0 ?
				rxSnapshot - rxBytes : 0;
	}
	
	long getTxDelta() {
		return roaming && txSnapshot > 0 ?
				txSnapshot - txBytes : 0;
	}
	
	boolean hasTraffic() {
		return this.txBytes > 0 || this.rxBytes > 0;
	}
	
	GregorianCalendar toCalendar(GregorianCalendar c) {
		c.setTimeInMillis(startTime);	
		return c;
	}
	
	/**
	 * Moves the month back when the start day falls before the cycle day, so the result names the
	 * month the cycle began. Example: cycle day 15 and a start on March 10 give February. The
	 * passed calendar is changed and returned.
	 */
	GregorianCalendar getCalendarForCycle(
			int cycleStart, 
			GregorianCalendar startCal) {
		
		startCal.setTimeInMillis(startTime);
		
		if (startCal.get(Calendar.DAY_OF_MONTH) < cycleStart) {
			startCal.add(Calendar.MONTH, -1);
		}
		
		return startCal;
	}
	
	boolean sameCycle(
			int cycleStart, 
			Calendar currentCal, 
			Calendar startCal) {
		
		// Shifts both the current time and the start the same way, then compares month and year.
		// Example: with cycle day 15, today March 20 and a start on March 10, March is compared
		// with February, so the result is false.
		currentCal.setTimeInMillis(SystemInfo.getCurrentTimeMillis());
		startCal.setTimeInMillis(startTime);
		
		if (currentCal.get(Calendar.DAY_OF_MONTH) < cycleStart) {
			currentCal.add(Calendar.MONTH, -1);
		}
		
		if (startCal.get(Calendar.DAY_OF_MONTH) < cycleStart) {
			startCal.add(Calendar.MONTH, -1);
		}
		
		return startCal.get(Calendar.MONTH) == currentCal.get(Calendar.MONTH) &&
			startCal.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR);
	}
	
	public long getRxSnapshot() {
		return rxSnapshot;
	}

	public long getTxSnapshot() {
		return txSnapshot;
	}

	public boolean isRoaming() {
		return roaming;
	}

	public void setRoaming(boolean roaming) {
		this.roaming = roaming;
	}

	public void scaleRx(double scale) {
		// A scale of 1 or less leaves the bucket unchanged.
		if (scale > 1.0) {
			rxSnapshot = rxBytes;
			rxBytes = (long)(rxBytes / scale);
		}		
	}
	
	public void scaleTx(double scale) {
		// An infinite scale zeroes the sent bytes, while the snapshot keeps the original count.
		if (scale == Double.POSITIVE_INFINITY) {
			txSnapshot = txBytes;
			txBytes = 0;
		} else if (scale > 1.0) {
			txSnapshot = txBytes;
			txBytes = (long)(txBytes / scale);
		}		
	}

	public boolean isWifi() {
		return wifi;
	}
	
	public boolean sameNetwork(UsageBucket b) {
		return wifi == b.wifi && mobile == b.mobile;
	}
		
	public void merge(UsageBucket h2) {
		this.rxBytes += h2.rxBytes;
		this.txBytes += h2.txBytes;
		this.rxSnapshot += h2.rxSnapshot;
		this.txSnapshot += h2.txSnapshot;
		this.rxTotal = h2.rxTotal;
		this.txTotal = h2.txTotal;
		this.usageTime += h2.usageTime;
		this.background = h2.background;
		
		// When h2 starts where this bucket ends, one record is dropped from the sum: counts 3 and
		// 2 give 4. A contiguous h2 with count 0 adds nothing, and a gap adds h2's full count.
		if (this.endTime == h2.startTime && h2.count > 0) {
			this.count += h2.count - 1;
		} else if (endTime != h2.startTime) {
			this.count += h2.count;
		}
		this.endTime = h2.endTime;
	}
}
