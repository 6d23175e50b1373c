package com.zalrebex.zangi.core.utils;

/**
 * Engine preference keys.
 */
public final class Engine {

    private Engine() {
    }

    public static final String REGISTRATION_CHANGED_CONFIGURE_PREF = "REGISTRATION_CHANGED_CONFIGURE_PREF";
}
