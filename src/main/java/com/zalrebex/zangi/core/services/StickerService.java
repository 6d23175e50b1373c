package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.connection.BaseService;

/**
 * The sticker packs: the installed ones, their files and downloads.
 */
public interface StickerService extends BaseService {
}
