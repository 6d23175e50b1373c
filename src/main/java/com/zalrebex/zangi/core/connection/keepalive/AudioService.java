/*
 * Implements the Preferences store on the application context's default SharedPreferences, fetched
 * again on every call. Each put has a two-argument form that saves in the background with apply,
 * and a three-argument form whose flag chooses a blocking commit instead. start and stop do
 * nothing and report success.
 */
package com.zalrebex.zangi.core.connection.keepalive;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.Preferences;

/**
 * The settings store over the app's default SharedPreferences.
 */
public class AudioService implements Preferences {

    // The preferences of the running application (the context is looked up on each use).
    private SharedPreferences prefs() {
        // Needs the application to have been created, since getContext returns null before that.
        return PreferenceManager.getDefaultSharedPreferences(ZangiApplication.getContext());
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    /**
     * commit writes to disk before it returns, while apply updates memory at once and writes
     * later.
     */
    private void save(SharedPreferences.Editor editor, boolean commit) {
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    @Override
    public String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    @Override
    public void putString(String key, String value) {
        putString(key, value, false);
    }

    @Override
    public void putString(String key, String value, boolean commit) {
        save(prefs().edit().putString(key, value), commit);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        putBoolean(key, value, false);
    }

    @Override
    public void putBoolean(String key, boolean value, boolean commit) {
        save(prefs().edit().putBoolean(key, value), commit);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    @Override
    public void putInt(String key, int value) {
        putInt(key, value, false);
    }

    @Override
    public void putInt(String key, int value, boolean commit) {
        save(prefs().edit().putInt(key, value), commit);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    @Override
    public void putLong(String key, long value) {
        putLong(key, value, false);
    }

    @Override
    public void putLong(String key, long value, boolean commit) {
        save(prefs().edit().putLong(key, value), commit);
    }

    /**
     * Writes only when the key is absent, so a stored value is never replaced, even when it equals
     * 0; the write is committed at once.
     */
    @Override
    public void setDefaultInt(String key, int value) {
        if (!prefs().contains(key)) {
            putInt(key, value, true);
        }
    }

    @Override
    public void clear() {
        // Removes every stored setting and commits synchronously.
        prefs().edit().clear().commit();
    }
}
