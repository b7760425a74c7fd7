/*
 * Callback interface for receiving a single incident ticket.
 */
package com.obmebex.feedback;

public interface TicketListener {
    void onIncident(IncidentTicket ticket);
}
