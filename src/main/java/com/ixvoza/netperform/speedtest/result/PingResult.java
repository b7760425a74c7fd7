package com.ixvoza.netperform.speedtest.result;

/**
 * All delays are in milliseconds; a value of zero or below means "not measured", and the getters
 * return null for it.
 */
public class PingResult extends TaskResult
{

	private double minDelayMillis;
	private double averageDelayMillis;
	/**
	 * This is the mean of the best 3 of 5 samples, as its name and getter describe.
	 */
	private double averageDelayBest3of5Millis;

	/**
	 * @return The minimum delay in milliseconds, or null if it is not positive
	 */
	public Double getMinDelayMillis()
	{
		return this.minDelayMillis > 0 ? this.minDelayMillis : null;
	}

	/**
	 * @return The average delay in milliseconds, or null if it is not positive
	 */
	public Double getAverageDelayMillis()
	{
		return this.averageDelayMillis > 0 ? this.averageDelayMillis : null;
	}

	/**
	 * @return The average of the best 3 of 5 delays in milliseconds, or null if it is not positive
	 */
	public Double getAverageDelayBest3of5Millis()
	{
		return this.averageDelayBest3of5Millis > 0 ? this.averageDelayBest3of5Millis : null;
	}

	public void setMinDelayMillis(double minDelayMillis)
	{
		this.minDelayMillis = minDelayMillis;
	}

	public void setAverageDelayMillis(double averageDelayMillis)
	{
		this.averageDelayMillis = averageDelayMillis;
	}

	public void setAverageDelayBest3of5Millis(double averageDelayBest3of5Millis)
	{
		this.averageDelayBest3of5Millis = averageDelayBest3of5Millis;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("PingResult: ");
		builder.append("Min [ms]: ");
		// Each printed field uses the same positive-only test as its getter.
		if (this.minDelayMillis > 0)
		{
			builder.append(this.minDelayMillis);
		}
		else builder.append("N/A");
		builder.append(", ");
		builder.append("Avg [ms]: ");
		if (this.averageDelayMillis > 0)
		{
			builder.append(this.averageDelayMillis);
		}
		else builder.append("N/A");
		builder.append(", ");
		builder.append("Best 3 of 5 [ms]: ");
		if (this.averageDelayBest3of5Millis > 0)
		{
			builder.append(this.averageDelayBest3of5Millis);
		}
		else builder.append("N/A");

		return builder.toString();
	}
}
