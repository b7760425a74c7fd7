/*
 * Callback pair that receives the app version code on a fresh install, and the old and new codes
 * on an update.
 */
package com.tm.config;

public interface ChangeListener
{
	void onInstalled(int versionCode);
	void onUpdated(int from, int to);
}
