/*
 * Plain holder of mobile and Wi-Fi receive and send byte counts.
 */
package com.tm.x.usage;

public class TrafficSnapshot {	
	public long mobileRx;
	public long mobileTx;
	public long wifiRx;
	public long wifiTx;
}
