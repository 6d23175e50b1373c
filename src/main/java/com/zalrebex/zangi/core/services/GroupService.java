package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.connection.BaseService;

/**
 * Whether notification sounds may play.
 */
public interface GroupService extends BaseService {
    /**
     * True when the notification volume is at 0.
     */
    boolean isMuted();

    /**
     * True when the ringer is silent or on vibrate.
     */
    boolean isSilent();
}
