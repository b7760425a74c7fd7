package com.tm.background;

/**
 * Listener for the start and stop of sampling.
 */
public interface SampleListener {
	
	/**
	 * Receives the time at which sampling begins.
	 */
	public void onSampleStart(long timeStamp);
	
	/**
	 * Receives the time at which sampling ends.
	 */
	public void onSampleStop(long timeStamp);
	
}
