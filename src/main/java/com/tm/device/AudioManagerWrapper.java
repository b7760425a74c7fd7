/*
 * Reads the audio mode and sets stream volume through an AudioManager that is fetched from the
 * context on first use and kept once it is non-null.
 */
package com.tm.device;

import android.content.Context;
import android.media.AudioManager;

import com.tm.t.platform.Counter;

/**
 * Exposes only the stuff we actually need from AudioManager
 */
public class AudioManagerWrapper implements Counter {
    private Context context;
    private AudioManager audioManager;

    AudioManagerWrapper(Context context) {
        this.context = context;
    }

    private AudioManager obtainAudioManager() {
        if (this.audioManager == null ) {
            this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return this.audioManager;
    }

    @Override
    public int getMode() {
        if (obtainAudioManager() != null) {
            return audioManager.getMode();
        } else {
            // -2 is the fallback when no AudioManager is available, so callers comparing modes
            // must allow for it.
            return -2;
        }
    }

    @Override
    public void setStreamVolume(int streamType, int index, int flags) {
        if (obtainAudioManager() != null) {
            // Volume changes are dropped without notice when the service is missing.
            audioManager.setStreamVolume(streamType, index, flags);
        }
    }
}
