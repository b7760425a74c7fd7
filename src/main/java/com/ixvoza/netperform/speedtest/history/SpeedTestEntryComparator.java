package com.ixvoza.netperform.speedtest.history;

import java.util.Comparator;

/**
 * Provides the possibility to compare two speed test entries (before sorting them).
 */
public class SpeedTestEntryComparator implements Comparator<SpeedTestEntry>
{
	private final SortOrder sortOrder;

	/**
	 * Defines the order that is applied when sorting the speed test history.
	 */
	public enum SortOrder
	{
		/**
		 * Orders the speed test entries by the corresponding date
		 */
		ORDER_BY_DATE(0),

		/**
		 * Orders the speed test entries by the network type
		 */

		ORDER_BY_NETWORK(1),
		/**
		 * Orders the speed test entries by the downlink throughput
		 */
		ORDER_BY_DOWNLOAD(2),
		/**
		 * Orders the speed test entries by the uplink throughput
		 */
		ORDER_BY_UPLOAD(3),
		/**
		 * Orders the speed test entries by the minimum ping
		 */
		ORDER_BY_PING(4);

		int code = 0;

		SortOrder(int code)
		{
			this.code = code;
		}

		/**
		 * Parses the enum into its integer-representation.
		 * 
		 * @return The integer-representation of the {@link SortOrder}
		 */
		public int toInteger()
		{
			return this.code;
		}

		/**
		 * Parses the integer-representation of a {@link SortOrder} into a {@link SortOrder} enum.
		 * 
		 * @param order
		 *            The integer-representation of a {@link SortOrder}
		 * 
		 * @return The {@link SortOrder} enum
		 */
		public static SortOrder fromInteger(int order)
		{
			switch (order)
			{
			case 0:
				return ORDER_BY_DATE;
			case 1:
				return ORDER_BY_NETWORK;
			case 2:
				return ORDER_BY_DOWNLOAD;
			case 3:
				return ORDER_BY_UPLOAD;
			case 4:
				return ORDER_BY_PING;
			default:
				return ORDER_BY_DATE;
			}
		}
	}

	/**
	 * Constructs a new {@link SpeedTestEntryComparator} to compare two speed test entries. An instance of
	 * {@link SpeedTestEntryComparator} can be applied as comparator when sorting a speed test history list.
	 * 
	 * @param order
	 *            The {@link SortOrder} of the speed test
	 */
	public SpeedTestEntryComparator(SortOrder order)
	{
		this.sortOrder = order;
	}

	@Override
	public int compare(SpeedTestEntry first, SpeedTestEntry other)
	{
		// Each order is handled through its integer code, so a null sortOrder throws here.
		return compareByOrder(first, other, this.sortOrder.toInteger()); 
	}

	// Larger values sort first; for ping the operands are swapped so lower pings sort first.
	private int compareByOrder(SpeedTestEntry first, SpeedTestEntry other, int order)
	{
		// If no branch matches, both values stay 0 and every pair compares as equal.
		long valueA = 0;
		long valueB = 0;

		if (SortOrder.ORDER_BY_NETWORK.toInteger() == order)
		{
			valueA = first.getNetworkType().getCode();
			valueB = other.getNetworkType().getCode();
		}
		else if (SortOrder.ORDER_BY_DATE.toInteger() == order)
		{
			valueA = first.getTime();
			valueB = other.getTime();
		}
		else if (SortOrder.ORDER_BY_DOWNLOAD.toInteger() == order)
		{
			valueA = first.getDownlinkThroughput();
			valueB = other.getDownlinkThroughput();
		}
		else if (SortOrder.ORDER_BY_UPLOAD.toInteger() == order)
		{
			valueA = first.getUplinkThroughput();
			valueB = other.getUplinkThroughput();
		}
		else if (SortOrder.ORDER_BY_PING.toInteger() == order)
		{
			// The operands are swapped so that a lower ping sorts first. Pings are cut to whole
			// numbers, so 12.3 and 12.9 count as equal.
			valueA = (long)other.getPingMin();
			valueB = (long)first.getPingMin();
		}
		// Larger values come first, so dates sort newest first and throughput sorts highest first.
		if (valueA > valueB)   
			return -1;
		else if (valueA == valueB)
			return 0;
		else 
			return 1;
	}

}
