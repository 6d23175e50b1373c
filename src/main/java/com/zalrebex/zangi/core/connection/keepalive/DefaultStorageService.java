/*
 * Answers the engine's questions about notification sounds by reading the system AudioManager each
 * time. Start and stop keep no state and always report success.
 */
package com.zalrebex.zangi.core.connection.keepalive;

import android.media.AudioManager;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.GroupService;

/**
 * Tells from the device's audio settings whether notification sounds may play.
 */
public class DefaultStorageService implements GroupService {

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    @Override
    public boolean isMuted() {
        return ZangiApplication.getAudioManager().getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0;
    }

    @Override
    public boolean isSilent() {
        // Anything but RINGER_MODE_NORMAL counts as silent, so vibrate mode also returns true.
        return ZangiApplication.getAudioManager().getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }
}
