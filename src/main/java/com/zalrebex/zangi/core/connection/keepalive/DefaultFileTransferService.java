/*
 * Makes sure each chat-file directory named in StoragePaths exists at start, creating any missing
 * one together with its parents.
 */
package com.zalrebex.zangi.core.connection.keepalive;

import com.zalrebex.zangi.core.services.StorageService;

/**
 * Makes the directories the chat files are kept in.
 */
public class DefaultFileTransferService implements StorageService {

    @Override
    public boolean start() {
        String[] dirs = {StoragePaths.FILES_DIR, StoragePaths.THUMBNAILS_DIR, StoragePaths.IMAGE_DIR,
                StoragePaths.VOICE_DIR, StoragePaths.MAP_DIR, StoragePaths.LINK_THUMB_DIR,
                StoragePaths.STICKERS_PATH, StoragePaths.e, StoragePaths.albumDir, StoragePaths.backgroundDirectory};
        boolean made = true;
        for (String dir : dirs) {
            java.io.File file = new java.io.File(dir);
            // An existing directory counts as success, and the loop goes on after a failure, so
            // start returns false when any one directory could not be made.
            made &= file.isDirectory() || file.mkdirs();
        }
        return made;
    }

    @Override
    public boolean stop() {
        return true;
    }
}
