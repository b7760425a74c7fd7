package com.tm.v.d.speedtest;

import com.tm.network.SystemInfo;

/**
 * A class describing a server object
 * Purpose of this class is to attach unique details to a server instance
 *
 */
public class SpeedTestServer {

    /** an optional label for this server */
    private String label = "";
    /** the resolved server url */
    private String url = null;
    /** the uncorrected url, possibly still containing the [SERVER_IDX] placeholder */
    private String rawUrl = null;
    /** the server id */
    private int serverId = -1;

    /**
     * Example: id 262001 gives idHigh 262 and idLow 1.
     */
    int idHigh, idLow;
    /** how many servers does this server ID span? */
    int serverCount;

    /**
     * Creates an empty server
     */
    SpeedTestServer(){}

    /**
     * Server constructor
     * @param id the server id
     * @param rawUrl the un-modified url
     * @param serverCount number of servers, at least 1
     * @param label the optional label
     */
    SpeedTestServer(int id, String rawUrl, int serverCount, String label){
        this.serverId = id;
        this.rawUrl = rawUrl;
        url = this.rawUrl;
        idHigh = id/1000;
        idLow = id % 1000;
        // Values of 0 or below, including the -1 from a failed parse, become 1, which disables
        // index substitution.
        this.serverCount = Math.max(1,serverCount);
        this.label = label;
    }

    /** Get server optional label */
    public String getLabel(){
        return label;
    }

    /**
     * Resolves the server instance URL. The server index replacing [SERVER_IDX]
     * is obtained by a modulo operation of the current system time and server count
     */
    void resolveUrl(){
        if(url == null){
            return;
        }
        if(serverCount > 1) {
            // Example: with serverCount 3 and a time ending in a multiple of 3, the index is 0 and
            // is mapped to 3, so the placeholder always gets 1..serverCount.
            int serverIndex = (int) (SystemInfo.getCurrentTimeMillis() % serverCount);
            // Only the first call has an effect on the placeholder, since later calls find it
            // already replaced.
            url = url.replace("[SERVER_IDX]", ""+((serverIndex==0)?serverCount:serverIndex));
        }
        url = url.trim();
    }

    /**
     * @return true, if both id parts are zero
     */
    boolean isUnset(){
        return idHigh == 0 && idLow == 0;
    }

    /**
     * Does it cover this id range?
     * @param idToTest the id to check for
     * @return boolean true, if it does
     */
    boolean covers(int idToTest){
        // Compares against idHigh as lower bound and idLow as upper bound, exactly as written.
        return idToTest >= idHigh && idLow >= idToTest;
    }

    /**
     * @return the server instance URL
     */
    public String getUrl(){
        return url;
    }

    /**
     * Manually set URL
     * @param url the new url for this server
     */
    void setUrl(String url){
        // Throws on null; callers must pass a non-null url.
        this.url = url.trim();
    }

    /** @return boolean, if this instance has an URL */
    boolean hasUrl(){
        return url != null && url.trim().length()>0;
    }

    /**
     * @return the instance id
     */
    int getId(){return serverId;}

    @Override
    public boolean equals(Object other){
        if(this == other){
            return true;
        }
        if(!(other instanceof SpeedTestServer)){
            return false;
        }

        SpeedTestServer otherServer = (SpeedTestServer)other;
        // Compares the raw url, not the resolved one, so two equal servers may hold different
        // resolved URLs. label and rawUrl must be non-null, which an empty server does not meet
        // for rawUrl.
        return serverCount == otherServer.serverCount &&
                serverId == otherServer.serverId &&
                label.equals(otherServer.label) &&
                rawUrl.equals(otherServer.rawUrl);
    }

    @Override
    public int hashCode(){
        // Uses the same fields as equals, keeping equal servers at equal hash codes.
        return (((2 + serverCount) * 3 + label.hashCode()) * 5 + rawUrl.hashCode()) * 7 + serverId;
    }
}
