/*
 * Hooks a test runnable calls at run start, end and cancellation.
 */
package com.tm.autotest;

interface TaskRunCallbacks {
	void onRunStart();
	void onRunEnd();
	void onCancel();
}
