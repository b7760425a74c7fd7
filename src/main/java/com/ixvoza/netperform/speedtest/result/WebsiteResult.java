package com.ixvoza.netperform.speedtest.result;

public class WebsiteResult extends TaskResult
{

	/**
	 * The delay is in milliseconds.
	 */
	private int delay;

	/**
	 * Retrieves the loading time of the website.
	 *
	 * @return The loading time in seconds, or null if the delay is not positive
	 */
	public Double getLoadingTimeSeconds()
	{
		// For example, a delay of 1500 gives 1.5 seconds. Zero or a negative delay gives null.
		return this.delay > 0 ? (this.delay / 1000d) : null;
	}

	public void setDelay(int delay)
	{
		this.delay = delay;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("WebsiteResult: ");
		builder.append("LoadingTime [s]: ");
		if (this.delay > 0)
		{
			builder.append(this.delay / 1000d);
		}
		else builder.append("N/A");

		return builder.toString();
	}
}
