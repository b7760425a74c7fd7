/*
 * Reports the mode read from the audio API to listeners, sampling it on the computation scheduler
 * shortly after the first listener arrives. lastMode keeps the previous sample, so only a change
 * is reported. Removing the last listener cancels a pending poll and resets that memory.
 */
package com.tm.monitor;

import com.tm.common.Logger;
import com.tm.concurrent.Cancelable;
import com.tm.concurrent.Schedulers;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.Counter;

import java.util.concurrent.TimeUnit;

public class AudioModeMonitor extends Observable<AudioModeListener> {

    /**
     * A poll with no audio API also yields -2, so after a reset such a poll never notifies.
     */
    private int lastMode = -2;
    private Counter audioManager = ServiceRegistry.getAudioApi();
    private Cancelable scheduledTask;

    AudioModeMonitor() {
        super();
    }

    @Override
    void onFirstListener() {

        Logger.logInfo(tag, "Register ROAudioManagerModeChangedListener");

        if (audioManager == null) {
            audioManager = ServiceRegistry.getAudioApi();
        }
        scheduleModePolling();
    }

    private void scheduleModePolling() {
        // Runs once, 100 ms after onFirstListener. Nothing here reschedules it.
        scheduledTask = Schedulers.computationThread().schedule(new Runnable() {
            @Override
            public void run() {
                pollAudioMode();
            }
        }, 100L, TimeUnit.MILLISECONDS);
    }

    @Override
    void onLastListenerRemoved() {
        if (scheduledTask != null) {
            scheduledTask.cancel();
        }
        lastMode = -2;
    }

    private void pollAudioMode() {
        // Example: lastMode is -2 and getMode returns 0, so listeners get 0 and lastMode becomes
        // 0.
        int currentMode = audioManager == null ? -2 : this.audioManager.getMode();
        if (currentMode != lastMode) {
            notifyModeChanged(currentMode);
        }
        lastMode = currentMode;
    }

    protected void notifyModeChanged(int mode) {
        for (final AudioModeListener listener : snapshotListeners()) {
            listener.onModeChanged(mode);
        }
    }

}
