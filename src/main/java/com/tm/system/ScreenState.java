/*
 * Tracks whether the display is on. The listener callbacks store the reported state in memory and
 * persist its code through AppPrefs. isScreenOn prefers the in-memory state and, before any
 * callback has arrived, falls back to asking the power provider. isScreenOnSetting reads the
 * persisted code back instead. getScreenSize formats the default display's size.
 */
package com.tm.system;

import android.annotation.TargetApi;
import android.os.Build.VERSION_CODES;
import android.view.Display;

import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.PowerStateProvider;
import com.tm.monitor.AppStateListener;
import com.tm.monitor.DisplayState.DisplayStateType;
import com.tm.prefs.AppPrefs;

public class ScreenState implements AppStateListener {

	/**
	 * Null until the first display callback, which is what makes isScreenOn fall back to
	 * isInteractive.
	 */
	private DisplayStateType screenState;

	public ScreenState() {
		// Nothing to do
	}

	/**
	 * Both callbacks route through here, so memory and AppPrefs are updated together.
	 */
	public void setScreenState(DisplayStateType state) {
		screenState = state;
		AppPrefs.setDisplayState(state.getCode());
	}

	@Override
	public void onDisplayStateOn(DisplayStateType state) {
		setScreenState(state);
	}

	@Override
	public void onDisplayStateOff(DisplayStateType state) {
		setScreenState(state);
	}

	public boolean isScreenOnSetting() {
		// Only the STATE_ON code counts as on; any other stored code, including one never written,
		// reads as off.
		return AppPrefs.getDisplayState() == DisplayStateType.STATE_ON.getCode();
	}

	public boolean isScreenOn() {
		boolean result;
		if (screenState != null) {
			// Any stored state other than STATE_ON counts as off.
			result = screenState == DisplayStateType.STATE_ON;
		} else {
			result = isInteractive();
		}
		return result;
	}

    /**
     * Read once when the class is loaded and reused by every isInteractive call.
     */
    private static final int sdkVersion = ServiceRegistry.getSdkVersion();

    public static boolean isInteractive() {
        boolean result;
        try {
            PowerStateProvider powerApi = ServiceRegistry.getPowerApi();
            // From API 20 onward the interactive state comes from isInteractive; on older devices
            // isScreenOn is used instead.
            if(sdkVersion >= VERSION_CODES.KITKAT_WATCH) {
                result = isInteractiveCompat(powerApi);
            } else {
                result = powerApi.isScreenOn();
            }
        } catch (Exception e) {
            // Any failure, such as a missing power provider, is reported and the screen is then
            // treated as off.
            TMCoreMediator.reportException(e);
            result = false;
        }
        return result;
    }

    @TargetApi(VERSION_CODES.KITKAT_WATCH)
    private static boolean isInteractiveCompat(PowerStateProvider powerApi) {
        return powerApi.isInteractive();
    }

	public static String getScreenSize() {
        Display display = ServiceRegistry.getDefaultDisplayApi().getDefaultDisplay();
		// Width and height are joined with '#', so a 1080 by 1920 display gives "1080#1920".
		return "" + display.getWidth() + "#" + display.getHeight();
	}

}
