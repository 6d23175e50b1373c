package com.zalrebex.zangi.core.utils;

import com.zalrebex.zangi.core.connection.keepalive.HttpApiClient;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.model.http.ServiceResult;

/**
 * The audio-processing settings the server gives for this device. The first call asks the
 * server in the background (again on a later call if that failed); until it answers, the
 * defaults (processing off) apply.
 */
public final class AudioProcessHelper {

    private static final String TAG = AudioProcessHelper.class.getSimpleName();
    private static volatile AudioProcessSettings settings = new AudioProcessSettings();
    private static boolean requested;

    private AudioProcessHelper() {
    }

    public static AudioProcessSettings getSettings() {
        synchronized (AudioProcessHelper.class) {
            if (!requested) {
                requested = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ServiceResult<AudioProcessSettings> result = HttpApiClient.getInstance().getAudioSettings(settings.updateTs);
                            if (result != null && result.isOk() && result.getBody() != null) {
                                settings = result.getBody();
                                return;
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "audio settings not loaded", e);
                        }
                        synchronized (AudioProcessHelper.class) {
                            requested = false;
                        }
                    }
                }, "Audio settings").start();
            }
        }
        return settings;
    }
}
