package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.connection.BaseService;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;

import java.util.List;

/**
 * The blocked-numbers list, kept locally and on the server.
 */
public interface CoreService extends BaseService {
    void blockNumbers(List<String> numbers, String zipCode);

    void unblockNumbers(List<String> numbers, String zipCode);

    /**
     * The block entry of a number or chat jid, null when it is not blocked.
     */
    ZangiBlockNumber getBlockNumber(String number);

    /** Empties the local blocked list (before it is filled again from the server's). */
    void clearBlockedNumbers();

    /** Keeps a number the server reports as blocked in the local list. */
    void addBlockedNumber(ZangiBlockNumber number);
}
