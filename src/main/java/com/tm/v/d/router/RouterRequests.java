/*
 * Builds the two router probes from a gateway IP: an HTTP status-page URL, and a complete raw HTTP
 * POST asking the UPnP WAN interface service for its common link properties on port 49000.
 */
package com.tm.v.d.router;

/**
 * Provides the requests used to detect the router
 *
 */
public class RouterRequests {

    public static String buildStatusUrl(String gatewayIP){
        return "http://"+gatewayIP+"/iad_status.stm";
    }

    public static String buildUpnpRequest(String gatewayIP){
        return buildSoapRequest(gatewayIP);
    }

    public static int getUpnpPort(){
        return 49000;
    }

    private static String buildSoapRequest(String gwIP){
        // Content-Length is a fixed number and the Host header repeats port 49000, so editing the
        // envelope or getUpnpPort needs matching changes here.
        return    "POST /igdupnp/control/WANCommonIFC1 HTTP/1.1\r\nHost: "+gwIP+":49000\r\nConnection: close\r\nContent-Length: 250\r\nSOAPAction: urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetCommonLinkProperties\r\nContent-Type: text/xml; charset=\"utf-8\"\r\nAccept: */*\r\n\r\n<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:GetCommonLinkProperties xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"/></s:Body></s:Envelope>\r\n";
    }
}
