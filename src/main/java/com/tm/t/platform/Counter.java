package com.tm.t.platform;

/**
 * Sets a stream volume and reads the audio mode.
 */
public interface Counter {
    void setStreamVolume(int streamType, int index, int flags);

    int getMode();
}
