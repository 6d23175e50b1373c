package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.connection.BaseService;

/**
 * The app's settings store. The put methods with commit=true write through at once, the others
 * apply in the background.
 */
public interface Preferences extends BaseService {
    String getString(String key, String defaultValue);

    void putString(String key, String value);

    void putString(String key, String value, boolean commit);

    boolean getBoolean(String key, boolean defaultValue);

    void putBoolean(String key, boolean value);

    void putBoolean(String key, boolean value, boolean commit);

    int getInt(String key, int defaultValue);

    void putInt(String key, int value);

    void putInt(String key, int value, boolean commit);

    long getLong(String key, long defaultValue);

    void putLong(String key, long value);

    void putLong(String key, long value, boolean commit);

    /**
     * Stores the value only when the key has none yet.
     */
    void setDefaultInt(String key, int value);
}
