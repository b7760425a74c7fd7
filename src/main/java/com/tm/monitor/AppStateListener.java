/*
 * Receives screen-on and screen-off events, each with the display state read when the event is
 * delivered.
 */
package com.tm.monitor;

public interface AppStateListener
{
	void onDisplayStateOn(DisplayState.DisplayStateType displayStateType);
	void onDisplayStateOff(DisplayState.DisplayStateType displayStateType);
}
