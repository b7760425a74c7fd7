package com.tm.monitor;

import android.telephony.PhoneStateListener;

import com.tm.common.Logger;

/**
 * Adapts the LISTEN_CALL_STATE callback to CallStateListener.
 */
public class CallStateMonitor extends EventMaskMonitor<CallStateListener> {

	CallStateMonitor() {
		super();
	}
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		notifyCallStateChanged(state, incomingNumber);
	}

	protected void notifyCallStateChanged(int state, String incomingNumber) {
		for (final CallStateListener listener : getListeners()) {
			listener.onCallStateChanged(state, incomingNumber);
		}
	}

	@Override
	void onStart() {
		Logger.logInfo(tag, "Register ROCallStateChangedListener");
		// Only the call-state bit is set, so other events in the mask stay as they are.
		enable(PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	void onStop() {
		Logger.logInfo(tag, "Unregister ROCallStateChangedListener");
		disable(PhoneStateListener.LISTEN_CALL_STATE);
	}

}
