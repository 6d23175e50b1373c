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

    /** Removes every setting (sign out). */
    void clear();

    // The same store read and written through the type of the value.

    default String getValue(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    default int getValue(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    default boolean getValue(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    default void putValue(String key, String value) {
        putString(key, value);
    }

    default void putValue(String key, String value, boolean commit) {
        putString(key, value, commit);
    }

    default void putValue(String key, int value) {
        putInt(key, value);
    }

    default void putValue(String key, boolean value) {
        putBoolean(key, value);
    }

    default void putValue(String key, boolean value, boolean commit) {
        putBoolean(key, value, commit);
    }

    // Further names the screens use for the same store.
    default long getValue(String key, long defaultValue) { return getLong(key, defaultValue); }
    default void putValue(String key, int value, boolean commit) { putInt(key, value, commit); }
    default void putValue(String key, long value, boolean commit) { putLong(key, value, commit); }
    default void put(String key, String value) { putString(key, value); }
    default void put(String key, boolean value) { putBoolean(key, value); }
    default void put(String key, int value) { putInt(key, value); }
    default void put(String key, String value, boolean commit) { putString(key, value, commit); }
    default void put(String key, boolean value, boolean commit) { putBoolean(key, value, commit); }
    default void setValue(String key, String value) { putString(key, value); }
    default void setString(String key, String value) { putString(key, value); }
    default void setInt(String key, int value) { putInt(key, value); }
    default void setBoolean(String key, boolean value) { putBoolean(key, value); }
    default void setCallNumber(String key, String value, boolean commit) { putString(key, value, commit); }
    default int getIntSetting(String key, int defaultValue) { return getInt(key, defaultValue); }
    default void putIntSetting(String key, int value) { putInt(key, value); }
    /** Every put is written when made, so there is nothing left to write. */
    default void commit() { }
}
