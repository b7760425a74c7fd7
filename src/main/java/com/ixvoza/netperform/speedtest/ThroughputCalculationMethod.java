package com.ixvoza.netperform.speedtest;

/**
 * Defines the possible speed test throughput calculation methods.
 */

public enum ThroughputCalculationMethod
{

	/**
	 * The average throughput.
	 */
	AVERAGE(0),

	/**
	 * The average throughput without the worst 40 and best 10 data transfer
	 * measures.
	 */
	SKIP_BEST10_WORST40(1),

	/**
	 * The average throughput without the worst 30 and best 10 data transfer
	 * measures.
	 */
	SKIP_BEST10_WORST30(2);

	/**
	 * These codes are what toInteger returns and what fromInteger reads back, so they must stay
	 * the same for both directions to match.
	 */
	private final int code;

	ThroughputCalculationMethod(int code)
	{
		this.code = code;
	}

	/**
	 * Parses the enum into its integer-representation.
	 * 
	 * @return The integer-representation of the {@link ThroughputCalculationMethod}
	 */
	public int toInteger()
	{
		return this.code;
	}

	/**
	 * Parses the integer-representation of a {@link ThroughputCalculationMethod} into a
	 * {@link ThroughputCalculationMethod} enum.
	 * 
	 * @param method
	 *            The integer-representation of a {@link ThroughputCalculationMethod}
	 * 
	 * @return The {@link ThroughputCalculationMethod} enum
	 */
	public static ThroughputCalculationMethod fromInteger(int method)
	{
		switch (method)
		{
		case 0:
			return AVERAGE;
		case 1:
			return SKIP_BEST10_WORST40;
		case 2:
			return SKIP_BEST10_WORST30;
		// An unknown code gives SKIP_BEST10_WORST40 rather than AVERAGE, so a bad value still
		// yields a trimmed method.
		default:
			return SKIP_BEST10_WORST40;
		}
	}
}
