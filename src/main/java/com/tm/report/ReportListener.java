package com.tm.report;

/**
 * Callbacks of a transmission. MessageTransmitter calls them on the listener of the message and on
 * every listener added to NetworkSender.
 */
public interface ReportListener
{
	/**
	 * The message is being sent to the host of the result.
	 */
	void onTransmissionStart(ServerResult result);

	/**
	 * The host acknowledged the message; the result holds its reply.
	 */
	void onTransmissionSuccess(ServerResult result);

	/**
	 * Sending to the host of the result failed.
	 */
	void onTransmissionFailed(ServerResult result);

	/**
	 * The reply named a config version (its "config" key).
	 */
	void onConfigReceived(long configVersion);

	/**
	 * The reply named a task definition version (its "taskdef" key).
	 */
	void onTaskDefReceived(long taskDefVersion);
}
