package com.tm.concurrent;

import android.os.Build;
import android.os.Message;

import com.tm.network.SystemInfo;

/**
 * A handler on its own thread that collects statistics about message execution.
 *
 * On each dispatched message the start and end time is recorded. A message counts as blocked if it is sent while
 * the message queue is not idle.
 */
public class NamedHandler extends ThreadHandler {

    private final ThreadStats stats;

    /**
     * Stats carry the same name as the thread.
     */
    NamedHandler(String name) {
        super(name);
        stats = new ThreadStats(name);
    }

    @Override
    public boolean sendMessageAtTime(Message message, long uptimeMillis) {
        // Checked before enqueueing, so a message counts as blocked when others are still waiting.
        checkQueueIdle();
        return super.sendMessageAtTime(message, uptimeMillis);
    }

    private void checkQueueIdle() {
        // MessageQueue.isIdle needs API 23; on older versions nothing is ever counted as blocked.
        if (Build.VERSION.SDK_INT >= 23 && !getLooper().getQueue().isIdle()) {
            stats.incrementBlocked();
        }
    }

    @Override
    public void dispatchMessage(Message m) {
        // Wall time around dispatch, so time spent waiting inside the message counts too.
        long start = SystemInfo.getCurrentTimeMillis();
        super.dispatchMessage(m);
        stats.recordRun(start, SystemInfo.getCurrentTimeMillis());
    }

    public ThreadStats getStats() {
        return stats;
    }
}
