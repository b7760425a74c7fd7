package com.tm.config;

import com.tm.config.StateMachine.State;
import com.tm.config.StateMachine.StateEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The transitions that start and stop rest on: what each event leads to, and the events that lead
 * nowhere (start while active, stop while inactive), which tell their listener nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {

    @Test
    public void startAndStopTransitions() {
        // Collects the listener calls of one event; cleared before each.
        final StringBuilder log = new StringBuilder();
        StateMachine machine = StateMachine.create(new StateMachine.StateListener() {
            @Override public void onEnter(State state) { log.append('+').append(state).append(' '); }
            @Override public void onExit(State state) { log.append('-').append(state).append(' '); }
            @Override public void onNoTransition() { log.append("none "); }
        });
        // One entry per event below. Repeating NO_PERMISSIONS or HEARTBEAT leaves and re-enters
        // the same state, while repeating ACTIVATE or DEACTIVATE gives "none".
        String[] expected = {
                "-UNKNOWN +INACTIVE",                                        // init, not opted in
                "-INACTIVE +ACTIVE",                                         // start
                "none",                                                      // start again
                "-ACTIVE +INACTIVE",                                         // stop
                "none",                                                      // stop again
                "-INACTIVE +WAITING_FOR_PERMISSIONS",                        // start, no permissions
                "-WAITING_FOR_PERMISSIONS +WAITING_FOR_PERMISSIONS",         // still none: retry
                "-WAITING_FOR_PERMISSIONS +ACTIVE",                          // granted
                "-ACTIVE +HEARTBEAT",                                        // disabled remotely
                "-HEARTBEAT +HEARTBEAT",
                "-HEARTBEAT +ACTIVE"};
        // The first DEACTIVATE is the one from UNKNOWN at init.
        StateEvent[] events = {StateEvent.DEACTIVATE, StateEvent.ACTIVATE, StateEvent.ACTIVATE,
                StateEvent.DEACTIVATE, StateEvent.DEACTIVATE, StateEvent.NO_PERMISSIONS,
                StateEvent.NO_PERMISSIONS, StateEvent.ACTIVATE, StateEvent.HEARTBEAT,
                StateEvent.HEARTBEAT, StateEvent.ACTIVATE};
        for (int i = 0; i < events.length; i++) {
            log.setLength(0);
            machine.handleEvent(events[i]);
            // Every log append ends with a space, hence the one added to the expected text.
            assertEquals(events[i] + " after " + (i > 0 ? events[i - 1] : "nothing"), expected[i] + " ", log.toString());
        }
        // The last HEARTBEAT to ACTIVATE step leaves the machine active.
        assertEquals(State.ACTIVE, machine.getState());
    }
}
