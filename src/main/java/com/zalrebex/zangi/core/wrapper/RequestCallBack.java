package com.zalrebex.zangi.core.wrapper;

/**
 * Receives the answer to ZangiWrapper.httpRequest: the token is the request id that was passed
 * in, the body is the answer text, or null when the request failed.
 */
public interface RequestCallBack {

    void onResult(String token, String body);
}
