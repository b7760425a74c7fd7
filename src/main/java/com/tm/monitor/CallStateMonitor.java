/*
 * Forwards telephony call-state callbacks to its listeners. It adds the call-state event to the
 * phone-state registration while it has listeners and afterwards removes only that flag.
 */
package com.tm.monitor;

import android.telephony.PhoneStateListener;

import com.tm.common.Logger;

public class CallStateMonitor extends PhoneStateNotifier<CallStateListener> {

	CallStateMonitor() {
		super();
	}
	
	/**
	 * State and number pass through unchanged; the number is whatever the telephony callback
	 * supplied.
	 */
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		notifyCallStateChanged(state, incomingNumber);
	}

	protected void notifyCallStateChanged(int state, String incomingNumber) {
		for (final CallStateListener listener : snapshotListeners()) {
			listener.onCallStateChanged(state, incomingNumber);
		}
	}

	@Override
	void onFirstListener() {
		Logger.logInfo(tag, "Register ROCallStateChangedListener");
		// Only the call-state flag is added, so other registered events stay as they are.
		registerEvent(PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	void onLastListenerRemoved() {
		Logger.logInfo(tag, "Unregister ROCallStateChangedListener");
		unregisterEvent(PhoneStateListener.LISTEN_CALL_STATE);
	}

}
