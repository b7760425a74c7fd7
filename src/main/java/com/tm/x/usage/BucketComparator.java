package com.tm.x.usage;

import java.util.Comparator;

public class BucketComparator 
	implements Comparator<UsageBucket> {
		
	// 0 = total, 1 = received, 2 = sent
	private int mode;
	
	@Override
	public int compare(UsageBucket f1, UsageBucket f2) {
		return compareByMode(f1, f2);
	}
	
	public BucketComparator(int mode) {
		this.mode = mode;
	}
	
	public BucketComparator() {
		this.mode = 0;
	}
	
	//positive if f1 is larger than f2 in the selected mode
	public int compareByMode(UsageBucket f1, UsageBucket f2) {
		
		if (mode == 0) {
			return f1.compareTotal(f2);
		} else if (mode == 1) {
			return f1.compareRx(f2);
		} else if (mode == 2) {
			return f1.compareTx(f2);
		} else {
			return 0;
		}
	}	
}
