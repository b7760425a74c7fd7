/*
 * Signals that the background-data restriction changed; the callback carries no state.
 */
package com.tm.monitor;

public interface RestrictBackgroundListener
{
	void onRestrictBackgroundChanged();
}
