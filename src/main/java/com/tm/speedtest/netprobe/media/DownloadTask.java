package com.tm.speedtest.netprobe.media;

import android.os.Handler;

import com.tm.common.DataCodec;
import com.tm.config.TMCoreMediator;
import com.tm.speedtest.TestConfig;

import org.json.JSONObject;

/**
 * Fetches the description of the media to play in the video test and posts the media item as
 * message 706; a failed fetch posts 706 without an item, which ends the video test. The
 * description is a JSON object: "url" of the stream, "live" 1 for a live stream, and optionally
 * "width" and "height" of the video.
 */
public class DownloadTask implements Runnable {

    /**
     * The description fetch gets at most 5000 ms, i.e. 5 s.
     */
    private static final int TIMEOUT_MS = 5000;

    private final Handler handler;
    private final String url;
    private final TestConfig config;

    public DownloadTask(Handler handler, String url, TestConfig config) {
        this.handler = handler;
        this.url = url;
        this.config = config;
    }

    @Override
    public void run() {
        MediaItem item = null;
        try {
            final byte[] reply = DataCodec.decryptString(url, TIMEOUT_MS);
            // A null or empty reply leaves item null, so message 706 still goes out without an
            // item.
            if (reply != null && reply.length > 0) {
                final JSONObject description = new JSONObject(new String(reply, "UTF-8"));
                // Only exactly 1 makes a live item. A missing "live", or a value such as 2, gives
                // a plain MediaItem.
                item = description.optInt("live", 0) == 1 ? new LiveMediaItem() : new MediaItem();
                // getString throws when "url" is missing, which is handled by the catch below.
                item.setUrl(description.getString("url"));
                item.setBackupUrl(config.getBackupUrl());
                // Missing sizes become 0, and getResolution treats 0 as unknown.
                item.getVideoSize().setSize(description.optInt("width", 0), description.optInt("height", 0));
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
            // Cleared so that a partly built item is never posted.
            item = null;
        }
        // Sent on every path, so the handler always gets exactly one 706 per run.
        handler.obtainMessage(706, item).sendToTarget();
    }
}
