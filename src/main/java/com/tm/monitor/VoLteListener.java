/*
 * Receives a VoLTE state report as VoLteNotifier delivers it: a timestamp and an ssi string that
 * is never null.
 */
package com.tm.monitor;

public interface VoLteListener
{
	void onVoLteStateChanged(long timestamp, String ssi);
}
