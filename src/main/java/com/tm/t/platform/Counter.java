package com.tm.t.platform;

/**
 * Sets a stream volume and reads the audio mode.
 */
public interface Counter {
    void setStreamVolume(int first, int second, int third);

    int getMode();
}
