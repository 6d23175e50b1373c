/*
 * Returns this install's 16-character key, made once from a SecureRandom over 62 letters and
 * digits and stored in the preferences, so every later call returns the same value.
 */
package com.zalrebex.zangi.core.connection.keepalive;

import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.core.services.Preferences;

import java.security.SecureRandom;

/**
 * The AES key of this install: 16 characters made at random on first use and kept in the
 * settings.
 */
public class CipherKeyProvider {

    private static final String KEY = "CIPHER_KEY";
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public String getKey() {
        Preferences preferences = EngineManager.getInstance().getAudioEngine();
        // The class lock makes the read, create and store one step, so two first callers in this
        // process cannot store two different keys.
        synchronized (CipherKeyProvider.class) {
            String key = preferences.getString(KEY, null);
            if (key == null) {
                SecureRandom random = new SecureRandom();
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < 16; i++) {
                    builder.append(CHARS.charAt(random.nextInt(CHARS.length())));
                }
                key = builder.toString();
                preferences.putString(KEY, key, true);
            }
            return key;
        }
    }
}
