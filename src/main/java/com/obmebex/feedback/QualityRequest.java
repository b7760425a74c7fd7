/*
 * Sends feedback queries to the configured service on a new thread and hands the parsed JSON reply
 * to a listener. Parameters are written as semicolon-separated key=value text, encoded with a
 * checksum and placed after a ? to form the query. The request type picks both the query fields
 * and the service URL.
 */
package com.obmebex.feedback;

import com.tm.common.DataCodec;
import com.tm.config.CoreConfig;
import com.tm.config.TMCoreMediator;
import com.tm.network.LocationUtil;
import com.tm.report.NetworkSender;

import org.json.JSONObject;

public class QualityRequest {

    /**
     * The last argument is passed through as the connect and read timeout of the network call in
     * ms (0 or less for the default).
     */
    public void requestSpeedTest(final ResponseListener listener, double lat, double lon, int timeoutMs) {
        // Speed tests send only position and country code with no alarm id, so the reply goes to
        // onSuccess.
        String query = buildSubmitQuery(lat, lon, RequestType.SPEEDTEST, null, null, null, null);
        sendInBackground(query, RequestType.SPEEDTEST, listener, null, timeoutMs);
    }

    /**
     * Callbacks run on the background request thread, not on the caller's thread.
     */
    public interface ResponseListener {
        public void onSuccess(JSONObject data);

        public void onFailure();
    }

    public interface QosListener extends ResponseListener {
        public void onQosResult(QosData qosdata);
    }

    public interface IdListener extends ResponseListener {
        public void onIdResult(int alarmId, JSONObject data);
    }

    public enum RequestType {
        SPEEDTEST, INCIDENTS, INCIDENTS_COMMENTS, SPEEDTEST_OTHERS, NETWORK_QUALITY
    }


    /**
     * NETWORK_QUALITY has no case here and gets an empty query; SPEEDTEST and INCIDENTS share the
     * position-only form.
     */
    private String buildSubmitQuery(final double lat, final double lon, RequestType type, Integer alarmId, String incidentComment, String connectionSpeed, String networkSpeed) {
        String query = "";
        switch (type) {
            case SPEEDTEST:
            case INCIDENTS:
                query = buildLocationQuery(lat, lon);
                break;
            case INCIDENTS_COMMENTS:
                query = buildCommentsQuery(lat, lon, alarmId, incidentComment);
                break;
            case SPEEDTEST_OTHERS:
                query = buildOthersQuery(lat, lon, connectionSpeed, networkSpeed);
                break;
        }
        return query;
    }
    
    private static String buildLocationQuery(double lat, double lon) {
        // The encoded bytes are turned back into text with the platform default charset.
        return "?" + new String(encodeParams(lat, lon, null, null, null, null));
    }

    private static String buildOthersQuery(double lat, double lon, String connectionSpeed, String networkSpeed) {
        return "?" + new String(encodeParams(lat, lon, null, null, connectionSpeed, networkSpeed));
    }

    private static String buildCommentsQuery(double lat, double lon, Integer alarmId, String incidentComment) {
        return "?" + new String(encodeParams(lat, lon, alarmId, incidentComment, null, null));
    }

    private static byte[] encodeParams(double lat, double lon, Integer incId, String comment, String connectionSpeed, String networkSpeed) {
        StringBuilder toEncode = new StringBuilder();
        // With lat 52.5, lon 13.4 and no optional fields, the text before encoding is
        // lat=52.5;lon=13.4;cc=<code>;.
        toEncode.append("lat").append("=").append(lat).append(";");
        toEncode.append("lon").append("=").append(lon).append(";");
        String countryCode = LocationUtil.getCurrentCountryCode();
        //If the service can't provide the location
        //CC double space filler is used
        if( countryCode==null || countryCode.length()!=2 ){
            countryCode = "  ";
        }
        toEncode.append("cc").append("=").append(countryCode).append(";");
        // Optional fields appear only when given; text values are lower-cased and left out when
        // empty.
        if (incId != null) {
            toEncode.append("it").append("=").append(incId).append(";");
        }
        if (comment != null && comment.length() > 0) {
            toEncode.append("pv").append("=").append(comment.toLowerCase()).append(";");
        }
        if (connectionSpeed != null && connectionSpeed.length() > 0) {
            toEncode.append("ct").append("=").append(connectionSpeed.toLowerCase()).append(";");
        }
        if (networkSpeed != null && networkSpeed.length() > 0) {
            toEncode.append("ns").append("=").append(networkSpeed.toLowerCase()).append(";");
        }
        return DataCodec.encodeWithChecksum(toEncode.toString());
    }

    private static void sendInBackground(final String query, final RequestType type, final ResponseListener listener, final Integer alarmId, final int timeoutMs) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Starts as an empty object, so the listener receives a non-null value even
                    // when the reply is empty.
                    JSONObject json = new JSONObject();

                    CoreConfig config = TMCoreMediator.getSettings();
                    // Without settings the thread ends with neither onSuccess nor onFailure
                    // called.
                    if (config == null) {
                        return;
                    }

                    String serviceUrl = null;

                    // Each URL is a per-type prefix, then the incident or general base URL, then a
                    // fixed suffix.
                    switch (type) {
                        case SPEEDTEST:
                            serviceUrl = config.getFbkSpeedtest() + config.getServiceBaseUrl() + "s2";
                            break;
                        case INCIDENTS:
                            serviceUrl = config.getFbkIncident() + config.getServiceIncidentUrl() + "i2";
                            break;
                        case INCIDENTS_COMMENTS:
                            serviceUrl = config.getFbkIncident() + config.getServiceIncidentUrl() + "c2";
                            break;
                        case SPEEDTEST_OTHERS:
                            serviceUrl = config.getFbkSpeedOthers() + config.getServiceBaseUrl() + "sr2";
                            break;
                        case NETWORK_QUALITY:
                            serviceUrl = config.getFbkApp() + config.getServiceBaseUrl() + "a";
                            break;
                    }


                    if (serviceUrl == null) {
                        return;
                    }

                    byte[] data;

                    // Only NETWORK_QUALITY is posted; all other types use GET with the query.
                    if (type == RequestType.NETWORK_QUALITY) {
                        data = NetworkSender.postRequest(serviceUrl, query, timeoutMs);
                    } else {
                        data = NetworkSender.getRequest(serviceUrl, query, timeoutMs);
                    }

                    if (data != null && data.length > 0) {
                        json = new JSONObject(DataCodec.unescapeJson(new String(data)));
                    }

                    // With an alarm id, only an IdListener gets the reply; any other listener gets
                    // no callback.
                    if (alarmId == null) {
                        listener.onSuccess(json);
                    } else if (listener instanceof QualityRequest.IdListener) {
                        ((IdListener) listener).onIdResult(alarmId, json);
                    }
                } catch (final Exception e) {
                	// An exception thrown by the listener's own onSuccess also lands here and
                	// triggers onFailure.
                	TMCoreMediator.reportException(e);
                    listener.onFailure();
                }
            }
        }).start();
    }
}
