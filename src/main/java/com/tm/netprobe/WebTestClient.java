/*
 * Reports WebView page-load events to a Handler as messages identified by fixed what codes. start
 * arms a 10-second timeout together with a delayed timestamp message. A finished page or an error
 * removes both pending messages, posts its own message, then schedules a check message one second
 * later.
 */
package com.tm.netprobe;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tm.config.TMCoreMediator;
import com.tm.network.SystemInfo;

public final class WebTestClient extends WebViewClient {

    private static final int WEBPAGE_TIMEOUT_MESSAGE_WHAT = 509;

    private static final int WEBPAGE_TIME_MESSAGE_WHAT = 400;

    private static final int WEBPAGE_PAGE_START_WHAT = 402;

    private static final int WEBPAGE_PAGE_FINISHED_WHAT = 403;

    private static final int WEBPAGE_ERROR_WHAT = 507;

    private static final int WEBPAGE_TIMEOUT = 10 * 1000; // ms

    private static final int WEBPAGE_TICK_TOCK = 1 * 1000; // check every sec

    private final Handler handler;

    public WebTestClient(Handler handler) {
        this.handler = handler;
    }

    public void start() {
        scheduleTimeout();
    }

    private void scheduleTimeout() {
        synchronized (this) {
            // Both messages share the 10-second delay; the timeout carries the text web_TO:10000,
            // and the other carries the time at which they were scheduled.
            handler.sendMessageDelayed(handler.obtainMessage(WEBPAGE_TIMEOUT_MESSAGE_WHAT, "web_TO:" + WEBPAGE_TIMEOUT), WEBPAGE_TIMEOUT);
            handler.sendMessageDelayed(handler.obtainMessage(WEBPAGE_TIME_MESSAGE_WHAT, SystemInfo.getCurrentTimeMillis()), WEBPAGE_TIMEOUT);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
        try {
            long timestamp = SystemInfo.getCurrentTimeMillis();

            handler.obtainMessage(WEBPAGE_PAGE_START_WHAT, timestamp).sendToTarget();
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        try {
            // Cancelled before the finish message is posted, so a page that finishes within 10
            // seconds produces no timeout message.
            cancelTimeout();

            long timestamp = SystemInfo.getCurrentTimeMillis();

            handler.obtainMessage(WEBPAGE_PAGE_FINISHED_WHAT, timestamp).sendToTarget();

            scheduleCheck();
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
            cancelTimeout();

            handler.obtainMessage(WEBPAGE_ERROR_WHAT, String.valueOf(errorCode)).sendToTarget();

            scheduleCheck();
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    private void cancelTimeout() {
        synchronized (this) {
            // removeMessages drops every pending message with that code, including a check posted
            // by an earlier finish or error within the last second.
            handler.removeMessages(WEBPAGE_TIMEOUT_MESSAGE_WHAT);

            handler.removeMessages(WEBPAGE_TIME_MESSAGE_WHAT);
        }
    }

    private void scheduleCheck() {
        // Uses the timestamp code but carries no object.
        handler.sendEmptyMessageDelayed(WEBPAGE_TIME_MESSAGE_WHAT, WEBPAGE_TICK_TOCK);
    }
}
