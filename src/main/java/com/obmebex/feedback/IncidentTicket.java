/*
 * Describes one feedback incident. At construction it gets an id built from the app's random id
 * and the current time, and takes a one-time snapshot of cell location, service state and network
 * name from the current session. The remaining fields start empty or zero and are filled through
 * setters. IncidentManager reads the timestamp, position, alarm id and status to decide which
 * tickets to resolve.
 */
package com.obmebex.feedback;

import android.telephony.ServiceState;

import com.tm.config.TMCoreMediator;
import com.tm.config.TraceMonitor;
import com.tm.device.ServiceRegistry;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;
import com.tm.report.ReportBuilder;

public class IncidentTicket {

    private String ticketId = "";

    private long timestamp = 0;

    private double latitude = 0.0;

    private double longitude = 0.0;

    /**
     * Stays -1 until set; IncidentManager resolves a ticket only when this equals the fired alarm
     * id.
     */
    private int alarmId = -1;

    private int status = 0;//0:Active, 1:Resolved

    private String comment = "";

    private String cellInfo = "";

    private String operator = "";

    /**
     * Stays null when there is no session or it has no ServiceState, so "unknown" is kept apart
     * from every real state value.
     */
    private Integer serviceState = null;

    private String cellLocation = "";

    private CharSequence networkName = "";

    public IncidentTicket() {
        String randomId = AppPrefs.getRandomId2();
        // The id has the form <random id>#<current ms>.
        String tmp = randomId + "#" + SystemInfo.getCurrentTimeMillis();
        ticketId = tmp;

        // The device snapshot is taken once here; later changes in the session do not update it.
        initialize();
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The primitive field is boxed on return, so callers get a Double.
     */
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public String getComment() {
        return comment;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus(){
        return this.status;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCellInfo() {
        return cellInfo;
    }

    public void setCellInfo(String cellInfo) {
        this.cellInfo = cellInfo;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    private void initialize() {
        readCellLocation();
        readServiceState();
        readNetworkName();
    }

    private void readServiceState() {
        TraceMonitor monitor = TMCoreMediator.getSession();
        if (monitor != null) {
            ServiceState ss = monitor.getServiceState();
            if (ss != null) {
                serviceState = ss.getState();
            }
        }
    }

    private void readNetworkName() {
        TraceMonitor monitor = TMCoreMediator.getSession();
        // Unlike the other snapshot fields, this becomes null rather than staying empty when there
        // is no session.
        networkName = monitor != null ? monitor.getNetworkName() : null;
    }

    /**
     * Any failure while reading device state is reported and leaves the cell location empty.
     */
    private void readCellLocation() {
        try
        {
            cellLocation = ReportBuilder.describeCellLocation(TMCoreMediator.getCellState(ServiceRegistry.getSimApi()).getLocation(), true);
        } catch (Exception ex) {
        	TMCoreMediator.reportException(ex);
        }
    }
}
