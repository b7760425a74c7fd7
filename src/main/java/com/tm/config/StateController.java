/*
 * Turns requested lifecycle events into StateMachine events, using opt-in status, permissions and
 * the stored heartbeat flag to decide which event the machine actually gets. The machine is a
 * static field replaced on each construction, so all controllers share the most recently created
 * machine. The constructor must run before any other method.
 */
package com.tm.config;

import com.tm.common.Logger;
import com.tm.common.OptInManager;
import com.tm.prefs.AppPrefs;

public class StateController {
	private static StateMachine machine;

	StateController(final StateMachine.StateListener listener) {
		machine = StateMachine.create(listener);
	}

	public void updateState(final StateMachine.StateEvent event) {
		Logger.logInfoFor(getClass(), "updateState:" + event.name());

		// DEACTIVATE and NO_PERMISSIONS are forwarded unchanged. ACTIVATE and HEARTBEAT are
		// re-evaluated, so either request can reach the machine as any of the four events.
		switch (event) {
			case ACTIVATE:
				evaluateState();
				break;
			case DEACTIVATE:
				machine.handleEvent(StateMachine.StateEvent.DEACTIVATE);
				break;
			case NO_PERMISSIONS:
				machine.handleEvent(StateMachine.StateEvent.NO_PERMISSIONS);
				break;
			case HEARTBEAT:
				evaluateState();
				break;
		}
	}

	/**
	 * Order of checks: not opted in gives DEACTIVATE; opted in without permissions gives
	 * NO_PERMISSIONS; otherwise the heartbeat preference chooses HEARTBEAT or ACTIVATE.
	 */
	private void evaluateState() {
		if (isOptedIn()) {
			if (hasPermissions()) {
				if (isHeartbeatEnabled()) {
					machine.handleEvent(StateMachine.StateEvent.HEARTBEAT);
				} else {
					machine.handleEvent(StateMachine.StateEvent.ACTIVATE);
				}
			} else {
				machine.handleEvent(StateMachine.StateEvent.NO_PERMISSIONS);
			}
		} else {
			machine.handleEvent(StateMachine.StateEvent.DEACTIVATE);
		}
	}

	private boolean isHeartbeatEnabled() {
		return AppPrefs.isHeartBeatState();
	}

	private boolean hasPermissions() {
		return TMCoreMediator.getPermissionChecker().hasRequiredPermissions();
	}

	public boolean isOptedIn() {
		return OptInManager.isOptedIn();
	}

	public void activate() {
		updateState(StateMachine.StateEvent.ACTIVATE);
	}

	public void deactivate() {
		updateState(StateMachine.StateEvent.DEACTIVATE);
	}

	public void sendHeartbeat() {
		updateState(StateMachine.StateEvent.HEARTBEAT);
	}

	/**
	 * Sends the same ACTIVATE request as activate.
	 */
	public void restart() {
		updateState(StateMachine.StateEvent.ACTIVATE);
	}

	public StateMachine.State getState() {
		return machine.getState();
	}

	public boolean isRunning() {
		// Any state other than these three counts as not running.
		return machine.getState() == StateMachine.State.ACTIVE
				|| machine.getState() == StateMachine.State.WAITING_FOR_PERMISSIONS
				|| machine.getState() == StateMachine.State.HEARTBEAT;
	}

	public void addListener(StateMachine.StateListener listener) {
		machine.addListener(listener);
	}

	public void removeListener(StateMachine.StateListener listener) {
		machine.removeListener(listener);
	}

}
