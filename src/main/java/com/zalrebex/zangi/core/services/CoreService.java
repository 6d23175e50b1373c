package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.connection.BaseService;

import java.util.List;

/**
 * The blocked-numbers list, kept locally and on the server.
 */
public interface CoreService extends BaseService {
    void blockNumbers(List<String> numbers, String zipCode);

    void unblockNumbers(List<String> numbers, String zipCode);
}
