package com.zalrebex.zangi.core.connection.keepalive;

import com.zalrebex.zangi.core.services.StickerService;

/**
 * The sticker packs. It takes part in the engine's start and stop; the packs' storage and
 * downloads are not written yet.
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
