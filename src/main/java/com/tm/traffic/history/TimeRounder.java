package com.tm.traffic.history;

public class TimeRounder {
	private int minimum = 1;
	private int step = 1;

	public int getMinimum() {
		return minimum;
	}

	public void setMinimum(int minimum) {
		this.minimum = minimum;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	/**
	 * Values up to the minimum become the minimum; larger values are rounded
	 * up so that the part above the minimum is a whole number of steps.
	 */
	public long roundUp(long value) {
		// Zero and negative values stay 0, so an empty duration is never raised to the minimum.
		if (value <= 0L)
			return 0L;

		int minimum = Math.max(this.minimum, 1);
		int step = Math.max(this.step, 1);

		if (value <= minimum)
			return minimum;

		// Settings below 1 count as 1. Example: minimum 60, step 10, value 73 gives a remainder of
		// 3 and a result of 80.
		long rounded = (value - minimum) % step;

		if (rounded > 0L) {
			rounded = value + (step - rounded);
		} else
			rounded = value;

		return rounded;
	}
}
