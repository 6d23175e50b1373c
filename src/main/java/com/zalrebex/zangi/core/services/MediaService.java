package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.connection.BaseService;

/**
 * Call media: audio settings for the native core.
 */
public interface MediaService extends BaseService {
}
