/*
 * Holds the throughput figures of a data transfer task, on top of the validity, timestamp and
 * environment state inherited from TaskResult. Setters fill three values; getThroughput exposes
 * only the plain throughput, while toString prints only the average and best-50 figures.
 */
package com.ixvoza.netperform.speedtest.result;

public class DataTransferResult extends TaskResult
{
	private double throughputAverage;
	private double throughputBest50;
	private double throughput;

	/**
	 * Retrieves the calculated throughput.
	 * 
	 * @return The throughput, or null if it is not positive
	 */
	public Double getThroughput()
	{
		// An unset field stays at 0.0, so it returns null just like a negative value.
		return this.throughput > 0 ? this.throughput : null;
	}

	public void setThroughputAverage(double throughputAverage)
	{
		this.throughputAverage = throughputAverage;
	}

	public void setThroughputBest50(double throughputBest50)
	{
		this.throughputBest50 = throughputBest50;
	}

	public void setThroughput(double throughput)
	{
		this.throughput = throughput;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("DataTransferResult: ");
		builder.append("Throughput [KBits]: ");
		// Values not above zero print as N/A.
		if (this.throughputAverage > 0)
		{
			builder.append(this.throughputAverage);
		}
		else builder.append("N/A");

		builder.append(", ");
		builder.append("Throughput best 50 [KBits]: ");
		if (this.throughputBest50 > 0)
		{
			builder.append(this.throughputBest50);
		}
		else builder.append("N/A");

		return builder.toString();
	}
}
