/*
 * Base listener list with lifecycle hooks. The first add calls onFirstListener before storing the
 * listener, and any removal that leaves the list empty calls onLastListenerRemoved. Null and
 * duplicate adds are ignored. Every method locks the instance, so the hooks run under that lock,
 * and notifiers iterate over snapshot copies so listeners can be added or removed during a round.
 */
package com.tm.monitor;

import java.util.ArrayList;
import java.util.List;

public abstract class Observable<Listener>
{
	String tag = "RO.OBSERVABLE." + getClass().getSimpleName();

	private final List<Listener>			listeners	= new ArrayList<>();

	synchronized void addListener(Listener listener)
	{
		if (listener == null)
			return;
		if (listenerCount() == 0)
			onFirstListener();
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	synchronized void removeListener(Listener listener)
	{
		listeners.remove(listener);
		if (listenerCount() == 0)
			onLastListenerRemoved();
	}

	synchronized void clearListeners()
	{
		listeners.clear();
		onLastListenerRemoved();
	}

	synchronized int listenerCount()
	{
		return listeners.size();
	}

	synchronized List<Listener> snapshotListeners()
	{
		return new ArrayList<>(listeners);
	}

	abstract void onFirstListener();

	abstract void onLastListenerRemoved();

}
