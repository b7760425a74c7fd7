/*
 * Callback interface through which a NetPerformEvent is handed to an implementer.
 */
package com.ixvoza.netperform.event;

public interface NetPerformEventListener
{
	public void onValidatedEvent(NetPerformEvent event);
}
