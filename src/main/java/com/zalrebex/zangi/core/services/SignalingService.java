package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.connection.BaseService;

/**
 * The device network as the call and chat transport sees it.
 */
public interface SignalingService extends BaseService {
    /**
     * 0 with no network, else the ConnectivityManager type plus 1.
     */
    int getNetworkType();

    boolean isNetworkAvailable();

    boolean isRegistered();

    /**
     * Registers with the server again when not registered.
     */
    void connect();
}
