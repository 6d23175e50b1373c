package com.zalrebex.zangi.core.connection.keepalive;

import com.zalrebex.zangi.core.services.BackgroundService;
import com.zalrebex.zangi.core.utils.Logger;

/**
 * The preset chat backgrounds. It keeps the address they are offered at; asking their version
 * and downloading them are not written yet (the stand-in server offers no backgrounds).
 */
public class ChatService implements BackgroundService {

    private static final String TAG = ChatService.class.getCanonicalName();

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
        Logger.debug(TAG, "No background version to ask at " + url);
    }
}
