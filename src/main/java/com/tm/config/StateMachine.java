/*
 * Tracks the collection state as a graph of nodes, each mapping events to a successor node. create
 * builds the fixed transition table through Builder and attaches one listener. handleEvent looks
 * up the successor of the current node. If one exists, it reports onExit for the old state, moves,
 * then reports onEnter for the new one; otherwise it reports onNoTransition. Listeners are
 * notified from a copy of the list, so adding or removing a listener during a callback does not
 * disturb the round in progress.
 */
package com.tm.config;

import com.tm.common.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StateMachine {

    private final List<StateListener> listeners;
    /**
     * Must be set before getState or handleEvent is called. Builder.build sets it; the public
     * constructor does not.
     */
    private Node currentNode;

    public enum State {
        UNKNOWN, WAITING_FOR_PERMISSIONS, ACTIVE, INACTIVE, HEARTBEAT
    }

    public enum StateEvent {
        NO_PERMISSIONS, ACTIVATE, DEACTIVATE, HEARTBEAT
    }

    public interface StateListener {
        void onEnter(State state);
        void onExit(State state);
        void onNoTransition();
    }

    public State getState() {
        return currentNode.getState();
    }

    /**
     * Synchronized, so concurrent events are applied one at a time and listeners see each exit and
     * enter pair in order. Listeners run on the caller's thread while this machine's lock is held.
     */
    public synchronized void handleEvent(StateEvent event) {
        Logger.logInfo("StateMachine", "EVENT: " + event.name());
        final Node nextNode = this.currentNode.transition(event);
        // An event with no entry for the current state leaves the state unchanged. Example: in
        // INACTIVE, DEACTIVATE has no transition, so only onNoTransition fires.
        if (nextNode == null) {
            notifyNoTransition();
            Logger.logInfo("StateMachine", "invalid transition, current state: " + this.currentNode.getState().name());
        } else {
            Logger.logInfo("StateMachine", this.currentNode.getState().name()
                    + " --> " + nextNode.getState().name());
            // Exit is reported before currentNode changes and enter after it. A listener calling
            // getState therefore sees the old state in onExit and the new one in onEnter.
            notifyExit(currentNode.state);
            this.currentNode = nextNode;
            notifyEnter(nextNode.state);
        }
    }

    private void notifyEnter(State state) {
        for (final StateListener l : snapshotListeners()) {
            l.onEnter(state);
        }
    }

    private void notifyExit(State state) {
        for (final StateListener l : snapshotListeners()) {
            l.onExit(state);
        }
    }

    private void notifyNoTransition() {
        for (final StateListener l : snapshotListeners()) {
            l.onNoTransition();
        }
    }

    /**
     * Copies under the list's own monitor, the one synchronizedList uses for its operations, so
     * the copy never sees a half-finished add or remove.
     */
    private List<StateListener> snapshotListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    public StateMachine() {
        this.listeners = Collections.synchronizedList(new ArrayList<StateListener>());
    }

    /**
     * Package-private. It goes through the synchronized list, so it may be called while an event
     * is being handled.
     */
    void addListener(StateListener listener) {
        this.listeners.add(listener);
    }

    void removeListener(StateListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Starts in UNKNOWN. Every state accepts HEARTBEAT, and no transition leads back to UNKNOWN.
     * Two transitions return to the same state: NO_PERMISSIONS in WAITING_FOR_PERMISSIONS and
     * HEARTBEAT in HEARTBEAT. Both still fire onExit and onEnter for that state.
     */
    static StateMachine create(StateListener l) {
        return new StateMachine.Builder(State.UNKNOWN, l)
                .addTransition(State.UNKNOWN, StateEvent.NO_PERMISSIONS, State.WAITING_FOR_PERMISSIONS)
                .addTransition(State.UNKNOWN, StateEvent.ACTIVATE, State.ACTIVE)
                .addTransition(State.UNKNOWN, StateEvent.DEACTIVATE, State.INACTIVE)
                .addTransition(State.UNKNOWN, StateEvent.HEARTBEAT, State.HEARTBEAT)

                .addTransition(State.WAITING_FOR_PERMISSIONS, StateEvent.ACTIVATE, State.ACTIVE)
                .addTransition(State.WAITING_FOR_PERMISSIONS, StateEvent.NO_PERMISSIONS, State.WAITING_FOR_PERMISSIONS)
                .addTransition(State.WAITING_FOR_PERMISSIONS, StateEvent.DEACTIVATE, State.INACTIVE)
                .addTransition(State.WAITING_FOR_PERMISSIONS, StateEvent.HEARTBEAT, State.HEARTBEAT)

                .addTransition(State.INACTIVE, StateEvent.ACTIVATE, State.ACTIVE)
                .addTransition(State.INACTIVE, StateEvent.NO_PERMISSIONS, State.WAITING_FOR_PERMISSIONS)
                .addTransition(State.INACTIVE, StateEvent.HEARTBEAT, State.HEARTBEAT)

                .addTransition(State.ACTIVE, StateEvent.DEACTIVATE, State.INACTIVE)
                .addTransition(State.ACTIVE, StateEvent.NO_PERMISSIONS, State.WAITING_FOR_PERMISSIONS)
                .addTransition(State.ACTIVE, StateEvent.HEARTBEAT, State.HEARTBEAT)

                .addTransition(State.HEARTBEAT, StateEvent.DEACTIVATE, State.INACTIVE)
                .addTransition(State.HEARTBEAT, StateEvent.NO_PERMISSIONS, State.WAITING_FOR_PERMISSIONS)
                .addTransition(State.HEARTBEAT, StateEvent.ACTIVATE, State.ACTIVE)
                .addTransition(State.HEARTBEAT, StateEvent.HEARTBEAT, State.HEARTBEAT)
                .build();
    }

    static final class Builder {

        /**
         * Keeps one Node per State, so transitions added in any order share nodes and all connect
         * to the same graph as initialNode.
         */
        private final Map<State, StateMachine.Node> nodes;
        private final StateMachine.Node initialNode;
        private StateListener listener;

        Builder(State initialState, StateListener l) {
            this.nodes = new HashMap<>();
            this.initialNode = new StateMachine.Node(initialState);
            this.nodes.put(initialState, this.initialNode);
            this.listener = l;
        }

        StateMachine build() {
            StateMachine sm = new StateMachine();
            sm.currentNode = this.initialNode;
            // Only the listener given to the Builder is attached here; addListener can attach more
            // later.
            sm.listeners.add(this.listener);
            return sm;
        }

        /**
         * Creates missing endpoint nodes on demand. Adding the same from and event pair again
         * replaces the earlier target, because Node keeps its transitions in a map.
         */
        StateMachine.Builder addTransition(State from, StateEvent event, State to) {
            StateMachine.Node fromNode = this.nodes.get(from);
            if (fromNode == null) {
                fromNode = new StateMachine.Node(from);
                this.nodes.put(from, fromNode);
            }
            StateMachine.Node toNode = this.nodes.get(to);
            if (toNode == null) {
                toNode = new StateMachine.Node(to);
                this.nodes.put(to, toNode);
            }
            fromNode.addTransition(event, toNode);
            return this;
        }
    }

    static final class Node {

        private final State state;
        private final Map<StateEvent, Node> transitions;

        Node(State state) {
            this.state = state;
            this.transitions = new HashMap<>();
        }

        public State getState() {
            return this.state;
        }

        /**
         * Returns null for an event with no transition, which handleEvent treats as no change.
         */
        StateMachine.Node transition(StateEvent event) {
            return this.transitions.get(event);
        }

        void addTransition(StateEvent event, StateMachine.Node node) {
            this.transitions.put(event, node);
        }
    }
}
