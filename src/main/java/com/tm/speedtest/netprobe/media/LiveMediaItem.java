package com.tm.speedtest.netprobe.media;

/**
 * A live stream. Its size is not taken from the player, only from the media description.
 */
public class LiveMediaItem extends MediaItem {

    /**
     * @return the URL of the live stream, "" without one
     */
    public String getLiveUrl() {
        // getUrl parses the stored text again on each call. This returns the parsed Uri's text.
        return getUrl() != null ? getUrl().toString() : "";
    }
}
