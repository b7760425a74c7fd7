/*
 * Bridges StateMachine callbacks to a NetPerformStateListener for one use. The first entered state
 * is mapped to a listener callback on the main thread. The adapter removes itself from the
 * controller after that first entry or after a no-transition signal.
 */
package com.tm.config;

import com.tm.concurrent.Schedulers;
import com.ixvoza.netperform.NetPerformStateListener;

class StateListenerAdapter implements StateMachine.StateListener {
	private final StateController controller;
	private final NetPerformStateListener listener;

	StateListenerAdapter(StateController controller, NetPerformStateListener listener) {
		this.controller = controller;
		this.listener = listener;
	}

	@Override
	public void onEnter(final StateMachine.State state) {
		notifyListener(state);
		// Removal happens right after scheduling, so the listener callback may run after the
		// adapter is already unregistered.
		controller.removeListener(this);
	}

	@Override
	public void onNoTransition() {
		controller.removeListener(this);
	}

	@Override
	public void onExit(StateMachine.State state) {
		//Not used here
	}

	private void notifyListener(final StateMachine.State state) {
		Schedulers.mainThread().schedule(new Runnable() {
			@Override
			public void run() {
				// HEARTBEAT is reported as DEACTIVATED_REMOTELY. States not listed here produce no
				// callback.
				switch (state) {
					case INACTIVE:
						listener.onStopped();
						break;
					case WAITING_FOR_PERMISSIONS:
						listener.onError(NetPerformStateListener.Error.MISSING_PERMISSIONS);
						break;
					case HEARTBEAT:
						listener.onError(NetPerformStateListener.Error.DEACTIVATED_REMOTELY);
						break;
					case ACTIVE:
						listener.onStarted();
						break;
					default:
						break;
				}
			}
		});
	}
}
