package com.tm.speedtest.netprobe.media;

import android.net.Uri;

import com.tm.json.JsonBuildable;
import com.tm.json.JsonObject;

/**
 * A media stream played by the video test: its URL, a backup URL and the video size, which the
 * player or the fetched media description reports.
 */
public class MediaItem implements JsonBuildable {

    /**
     * Both start as "" so fill writes "" rather than null before the setters run.
     */
    private String url = "";
    private String backupUrl = "";
    private final VideoSize videoSize = new VideoSize();

    /**
     * @return the stream to play, or null without a URL
     */
    public Uri getUrl() {
        // Both null and "" give null, so callers need only a single null check.
        return url == null || url.length() == 0 ? null : Uri.parse(url);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBackupUrl(String backupUrl) {
        this.backupUrl = backupUrl;
    }

    /**
     * @return the path of the stream's URL (its title on the server), "" without one
     */
    public String getPath() {
        final Uri uri = getUrl();
        // Uri.getPath can be null, e.g. for an opaque URI, which is why it is checked.
        return uri != null && uri.getPath() != null ? uri.getPath() : "";
    }

    /**
     * Returns the item's own object, so calling setSize on it changes this item.
     */
    public VideoSize getVideoSize() {
        return videoSize;
    }

    /**
     * @return the video size, or null while it is not known
     */
    public VideoSize getResolution() {
        // Both sides must be positive, e.g. 1280 by 0 still counts as unknown.
        return videoSize.width > 0 && videoSize.height > 0 ? videoSize : null;
    }

    @Override
    public void fill(JsonObject json) {
        json.put("url", url).put("burl", backupUrl);
        if (getResolution() != null) {
            // e.g. width 1280 and height 720 give "res" "1280x720".
            json.put("res", videoSize.width + "x" + videoSize.height);
        }
    }

    /**
     * Width and height of a video in pixels, 0 while unknown.
     */
    public static class VideoSize {
        private int width;
        private int height;

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
