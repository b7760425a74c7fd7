package com.tm.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for monitors driven by broadcast intents.
 *
 * @param <Listener> type of the listeners notified by the monitor
 */
abstract class BroadcastMonitor<Listener> extends Observable<Listener> {

	/**
	 * If this is null, register and unregister both do nothing.
	 */
	protected Context context;

	/**
	 * A single receiver instance is kept so that unregisterReceiver removes the same object that
	 * was registered.
	 */
	protected BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			onBroadcast(context, intent);
		}

	};

	/**
	 * The context must stay valid for as long as the receiver is registered.
	 */
	BroadcastMonitor(Context context) {
		this.context = context;
	}

	/**
	 * This will be called as a result of @see
	 * BroadcastReceiver.onReceive(Context, Intent) registered with @see
	 * registerReceiver(IntentFilter). All overriding classes must also catch
	 * exceptions, @see TMCoreMediator.reportException(Exception) has to be
	 * called in case of caught exception
	 */
	public abstract void onBroadcast(Context context, Intent intent);

	/**
	 * Registers the receiver for the events of the given filter
	 */
	void registerReceiver(IntentFilter filter) {
		if (filter != null && context != null) {
			// Registering twice without unregistering adds a second registration of the same
			// receiver.
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Unregister Broadcast Receiver for event
	 */
	void unregisterReceiver() {
		try {
			// Only works if registerReceiver has been called beforehand
			if (context != null) {
				// This throws IllegalArgumentException when the receiver is not registered, which
				// is ignored below, so stopping twice is harmless.
				context.unregisterReceiver(receiver);
			}
		} catch (IllegalArgumentException ignore) {
			// Not registered
		}
	}

}
