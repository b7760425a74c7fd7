package com.tm.wifi;

/**
 * Interface for getting traffic data.
 */
public interface TrafficSource {

    /**
     *
     * @return the received traffic bytes
     */
    long getReceivedBytes();

    /**
     * @return the sent traffic bytes
     */
    long getSentBytes();
}
