package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.connection.BaseService;

/**
 * File transfers of chat messages.
 */
public interface StorageService extends BaseService {
}
