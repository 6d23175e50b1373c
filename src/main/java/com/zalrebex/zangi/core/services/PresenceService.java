package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.connection.BaseService;

/**
 * The user's own online status as others see it.
 */
public interface PresenceService extends BaseService {
    void publishPresence();
}
