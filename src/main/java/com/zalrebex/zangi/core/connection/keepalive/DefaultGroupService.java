package com.zalrebex.zangi.core.connection.keepalive;

import com.zalrebex.zangi.core.services.StickerService;

/**
 * The sticker packs.
 */
public class DefaultGroupService implements StickerService {

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }
}
