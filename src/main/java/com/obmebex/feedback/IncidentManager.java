/*
 * Keeps incident tickets loaded from the data helper, drops those older than a day whenever they
 * are read, and resolves active tickets that match a fired alarm id and lie within 1000 m of the
 * last known location. Each resolution saves the list, sends a report of the session trace
 * followed by the ticket id and resolution time, and posts the ticket to the core event queue.
 */
package com.obmebex.feedback;

import android.location.Location;

import com.tm.common.DataHelper;
import com.tm.config.TMCoreMediator;
import com.tm.config.TraceMonitor;
import com.tm.network.SystemInfo;
import com.tm.report.NetworkSender;
import com.tm.report.ReportConfig;

import java.util.ArrayList;
import java.util.List;

public class IncidentManager {

    /**
     * Static, so every instance shares the list last loaded by any constructor.
     */
    private static List<IncidentTicket> tickets;

    private DataHelper store;

    public IncidentManager(DataHelper dbHelper) {
        store = dbHelper;
        loadTickets();
    }

    private void loadTickets() {
        tickets = new ArrayList<IncidentTicket>();
        store.loadFeedbackTickets(tickets);
    }

    public void reset() {
        tickets.clear();
        store.clearFeedbackTickets();
    }

    public List<IncidentTicket> getTickets() {
        pruneOldTickets();
        return tickets;
    }

    private void pruneOldTickets() {

        // The cutoff is now minus 86,400,000 ms; a ticket whose timestamp is never set stays at 0
        // and is removed on the first prune.
        long validMillis = SystemInfo.getCurrentTimeMillis() - 24 * 60 * 60 * 1000;

        List<IncidentTicket> newList = new ArrayList<IncidentTicket>();
        int oldsize = tickets.size();

        for (IncidentTicket ticket : tickets) {
            if (ticket.getTimestamp() >= validMillis) {
                newList.add(ticket);
            }
        }

        // The list is written back only when something was removed.
        if (oldsize > newList.size()) {
            tickets = newList;
            store.storeFeedbackTickets(tickets);
        }
    }

    public void recordTicket(IncidentTicket ticket) {
        // Saves the whole list; the caller has already changed the ticket in place, so its new
        // status is saved with the rest.
        store.storeFeedbackTickets(tickets);

        StringBuilder tmp = new StringBuilder();
        // The payload reads IncidentTicket{ticket_id{<id>}resolved{<now ms>}}.
        tmp.append("IncidentTicket").append("{");

        tmp.append("ticket_id").append("{").append(ticket.getTicketId()).append("}");

        tmp.append("resolved").append("{").append(SystemInfo.getCurrentTimeMillis()).append("}");

        tmp.append("}");
        sendTicketReport(tmp);
        tmp.setLength(0);
    }

    private void sendTicketReport(StringBuilder data) {
        StringBuilder tmp = new StringBuilder(50000);
        TraceMonitor monitor = TMCoreMediator.getSession();
        if (monitor != null) {
            monitor.appendTrace(tmp);
        }

        tmp = tmp.append(data);

        NetworkSender.sendInBackground(new ReportConfig().asIncidents().setPayload(tmp.toString())
        .setMessageCode(1));
    }

    public void resolveForAlarm(int alarmId) {
        try {
            // getTickets prunes first, so expired tickets are never resolved.
            tickets = getTickets();
            for (IncidentTicket ticket : tickets) {

                boolean isInRange = isWithinRange(ticket);

                // Only active tickets change, so a repeated alarm id does not report a ticket
                // twice.
                if (ticket.getAlarmId() == alarmId && ticket.getStatus() == 0 && isInRange) {
                    ticket.setStatus(1);
                    recordTicket(ticket);
                    publish(ticket);
                }
            }

        } catch (Exception e) {
            // An exception ends the loop; tickets resolved before it stay resolved and reported.
            TMCoreMediator.reportException(e);
        }
    }

    private boolean isWithinRange(IncidentTicket ticket) {
        Location currentLocation = TMCoreMediator.getLastLocation();
        boolean isInRange = false;
        if (currentLocation == null) {
            return false;
        }

        double lat1 = currentLocation.getLatitude();
        double lon1 = currentLocation.getLongitude();

        double lat2 = ticket.getLatitude();
        double lon2 = ticket.getLongitude();

        float[] results = new float[3];

        // The int cast truncates to six decimals, e.g. 52.1234567 becomes 52.123456.
        lat1 = ((int) (lat1 * 1E6)) / 1E6;
        lon1 = ((int) (lon1 * 1E6)) / 1E6;

        lat2 = ((int) (lat2 * 1E6)) / 1E6;
        lon2 = ((int) (lon2 * 1E6)) / 1E6;

        Location.distanceBetween(lat1, lon1, lat2, lon2, results);

        int distance = (int) results[0];
        // results[0] is in metres and was truncated, so 999.9 m counts as 999 and is in range.
        isInRange = distance < 1000;

        return isInRange;

    }


    public static void publish(IncidentTicket ticket) {
        TMCoreMediator.getEventQueue().notifyTicket(ticket);
    }
}
