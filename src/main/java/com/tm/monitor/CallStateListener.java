/*
 * Receives the call state and incoming number from CallStateMonitor.
 */
package com.tm.monitor;

public interface CallStateListener {

	void onCallStateChanged(int state, String incomingNumber);

}
