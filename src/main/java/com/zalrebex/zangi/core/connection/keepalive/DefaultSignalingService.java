package com.zalrebex.zangi.core.connection.keepalive;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.SignalingService;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

/**
 * The device network as the transport sees it, and the native core's connection to the server.
 */
public class DefaultSignalingService implements SignalingService {

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    @Override
    public int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) ZangiApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() + 1 : 0;
    }

    @Override
    public boolean isNetworkAvailable() {
        return getNetworkType() != 0;
    }

    @Override
    public boolean isRegistered() {
        return EngineManager.getInstance().getMessagingService().isRegistered();
    }

    // The native core's connection logs in with the stored credentials and keeps trying.
    @Override
    public void connect() {
        ZangiWrapper.init(ZangiApplication.getContext().getFilesDir().getParent());
    }
}
