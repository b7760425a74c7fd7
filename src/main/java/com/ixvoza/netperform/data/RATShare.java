package com.ixvoza.netperform.data;

/**
 * Immutable per-day, or averaged, traffic shares in percent for each radio access type.
 */
public class RATShare {
	private final long timestamp;
	private final double percentage2G;
	private final double percentage3G;
	private final double percentage4G;
	private final double percentageWifi;

	/* package */RATShare(long timestamp, double percentage2G, double percentage3G, double percentage4G, double percentageWifi) {

		this.timestamp = timestamp;
		this.percentage2G = percentage2G;
		this.percentage3G = percentage3G;
		this.percentage4G = percentage4G;
		this.percentageWifi = percentageWifi;
	}

	/**
	 * Returns the timestamp of this RAT share item.
	 * 
	 * @return The timestamp in Milliseconds.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns the share of 2G traffic as percentage.
	 * 
	 * @return The 2G percentage.
	 */
	public double getPercentage2G() {
		return percentage2G;
	}

	/**
	 * Returns the share of 3G traffic as percentage.
	 * 
	 * @return The 3G percentage.
	 */
	public double getPercentage3G() {
		return percentage3G;
	}

	/**
	 * Returns the share of 4G traffic as percentage.
	 * 
	 * @return The 4G percentage.
	 */
	public double getPercentage4G() {
		return percentage4G;
	}

	/**
	 * Returns the share of 2G, 3G and 4G traffic in total as percentage.
	 * 
	 * @return The total mobile percentage aggregating 2G,3G and 4G traffic share.
	 */
	public double getPercentageMobile() {
		// Mobile is the sum of the 2G, 3G and 4G shares; Wi-Fi is not included.
		return percentage2G + percentage3G + percentage4G;
	}

	/**
	 * Returns the share of Wi-Fi traffic as percentage.
	 * 
	 * @return The Wi-Fi percentage.
	 */
	public double getPercentageWifi() {
		return percentageWifi;
	}

	/**
	 * Checks whether the mobile or the Wi-Fi percentage is bigger than zero.
	 * 
	 * @return True if there is actual data gathered by this time, false if there are no values larger than zero.
	 */
	public boolean hasData() {
		// A day where every share is 0 counts as no data and is skipped when averages are
		// computed.
		return getPercentageMobile() > 0 || getPercentageWifi() > 0;
	}
}
