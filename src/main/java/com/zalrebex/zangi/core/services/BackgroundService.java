package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.connection.BaseService;

/**
 * Downloads the preset chat backgrounds.
 */
public interface BackgroundService extends BaseService {
    void setUrl(String url);

    void requestVersion();
}
