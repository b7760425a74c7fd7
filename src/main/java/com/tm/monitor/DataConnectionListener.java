/*
 * Receives data connection state changes together with the network type reported with them.
 */
package com.tm.monitor;

public interface DataConnectionListener
{
	void onDataConnectionStateChanged(int state, int networkType);
}
