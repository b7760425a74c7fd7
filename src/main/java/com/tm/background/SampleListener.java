package com.tm.background;

/**
 * Listener for the peak rates found in sampled traffic.
 */
public interface SampleListener {
	
	/**
	 * Receives the highest receive rate, in kbit/s, of a download-dominated traffic span.
	 */
	public void onRxPeakRate(long rate);
	
	/**
	 * Receives the highest transmit rate, in kbit/s, of a traffic span that is not download-dominated.
	 */
	public void onTxPeakRate(long rate);
	
}
