/*
 * Turns screen-on and screen-off broadcasts into AppStateListener callbacks. The first listener
 * registers a receiver for the two actions and the last removal unregisters it. Each broadcast is
 * handed to the computation thread, which reads the finer state of the default Display and sends
 * it with the on/off flag. The flag comes from the broadcast action and the state from the
 * Display, so the two are read separately and need not agree, for example screen-on with
 * STATE_DOZE.
 */
package com.tm.monitor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.Display;

import com.tm.common.Logger;
import com.tm.concurrent.Schedulers;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.DisplayProvider;

import java.util.List;

public class DisplayState extends BroadcastMonitor<AppStateListener>
{

	/**
	 * Stays null below API 17, and currentDisplayState then reports STATE_UNKNOWN.
	 */
	private DisplayProvider displayManager;

	DisplayState(Context context)
	{
		super(context);

		if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			displayManager = ServiceRegistry.getDisplayApi();
		}

	}

	@Override
	public void onBroadcast(Context context, final Intent intent)
	{
		try
		{
            // Checked before scheduling so the posted task can call getAction() without a null
            // check.
            if (intent == null || intent.getAction() == null)
            {
                return;
            }
            // The surrounding try covers only submitting the task. An exception thrown inside run
            // happens later on the scheduler's thread and is not caught by this block.
            Schedulers.computationThread().schedule(new Runnable()
            {
                @Override
                public void run()
                {
                    // Any other action is ignored and sends no callback.
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
                        notifyDisplayState(true);
                    else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                        notifyDisplayState(false);
                }
            });
		}
		catch (Exception e)
		{
			TMCoreMediator.reportException(e);
		}
	}

	@Override
	void onFirstListener()
	{
		Logger.logInfo(tag, "Register RODisplayStateChangedListener");
		// register broadcast receiver
		IntentFilter intentFilter = new IntentFilter();
		// ACTION_SCREEN_ON and ACTION_SCREEN_OFF are delivered only to receivers registered at
		// runtime, so this registration is the only path by which they arrive.
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(intentFilter);
	}

	@Override
	void onLastListenerRemoved()
	{
		Logger.logInfo(tag, "Unregister RODisplayStateChangedListener");
		unregisterReceiver();
	}

	protected void notifyDisplayState(boolean screenOn)
	{
		List<AppStateListener> listeners = snapshotListeners();
		// Read once per notification, so every listener in this round gets the same value.
		DisplayStateType displayStateType = currentDisplayState();
		for (AppStateListener listener : listeners)
		{
			if (screenOn)
			{
				listener.onDisplayStateOn(displayStateType);
			}
			else
			{
				listener.onDisplayStateOff(displayStateType);
			}
		}
	}


	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	private DisplayStateType currentDisplayState()
	{
		// Display.getState needs API 20. Below that level, or without a provider or display, the
		// result is STATE_UNKNOWN.
		if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.KITKAT_WATCH && displayManager != null)
		{
			Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
			if (display != null)
			{
				return DisplayStateType.fromValue(display.getState());
			}
		}

		return DisplayStateType.STATE_UNKNOWN;
	}

	public enum DisplayStateType
	{
		/**
		 * The codes match the values Display.getState returns for these states.
		 */
		STATE_UNKNOWN(0), STATE_OFF(1), STATE_ON(2), STATE_DOZE(3), STATE_DOZE_SUSPEND(4);

		private final int value;

		DisplayStateType(int value)
		{
			this.value = value;
		}

		public int getCode()
		{
			return value;
		}

		/**
		 * Example: getState() returning 3 gives STATE_DOZE. Any code outside 0 to 4 gives
		 * STATE_UNKNOWN.
		 */
		public static DisplayStateType fromValue(int value)
		{
			switch (value)
			{
				case 0:
				{
					return STATE_UNKNOWN;
				}
				case 1:
				{
					return STATE_OFF;
				}
				case 2:
				{
					return STATE_ON;
				}
				case 3:
				{
					return STATE_DOZE;
				}
				case 4:
				{
					return STATE_DOZE_SUSPEND;
				}
				default:
					return STATE_UNKNOWN;
			}
		}
	}

}
