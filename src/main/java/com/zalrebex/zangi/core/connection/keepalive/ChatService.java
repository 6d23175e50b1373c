package com.zalrebex.zangi.core.connection.keepalive;

import com.zalrebex.zangi.core.services.BackgroundService;

/**
 * The preset chat backgrounds.
 */
public class ChatService implements BackgroundService {

    private String url;

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void requestVersion() {
    }
}
