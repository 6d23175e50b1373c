package com.zalrebex.zangi.core.connection.keepalive;

import com.zalrebex.zangi.EngineManager;
import com.zalrebex.zangi.core.services.AppSettings;

/**
 * One keep-alive round: registers with the server again when the registration was lost, and
 * keeps the time the round took as the connection's power.
 */
public class KeepAliveTask implements Runnable {

    @Override
    public void run() {
        EngineManager engine = EngineManager.getInstance();
        AppSettings settings = engine.getMessagingService();
        long start = System.currentTimeMillis();
        if (!settings.isConnected()) {
            engine.getSignalingService().connect();
        }
        if (settings instanceof ConnectionManager) {
            ((ConnectionManager) settings).setPower(System.currentTimeMillis() - start);
        }
    }
}
