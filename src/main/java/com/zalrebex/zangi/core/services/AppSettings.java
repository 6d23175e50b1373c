package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.connection.BaseService;

/**
 * State of the connection to the chat and call server: the network, the registration the server
 * confirms, the foreground or background mode and the keep-alive.
 */
public interface AppSettings extends BaseService {
    /**
     * True while the server has confirmed the registration.
     */
    boolean isConnected();

    /**
     * True while the device has a network connection.
     */
    boolean isOnline();

    /**
     * True while the service is started and the device is online, so messages may be sent.
     */
    boolean isEnabled();

    boolean isRegistered();

    boolean isNetworkAvailable();

    void setBackgroundState(boolean background);

    void applyBackgroundState(boolean background);

    /**
     * The last keep-alive round trip in milliseconds, 0 before the first one.
     */
    long getPower();

    /**
     * Drops the registration after a network change; the next keep-alive registers again.
     */
    void shutdown();

    /**
     * Runs one keep-alive round.
     */
    void onWakeUp();

    boolean isFirstCheckPhaseEnabled();

    long getFirstCheckPhaseActualDuration();

    long getSecondCheckPhaseActualDuration();
}
