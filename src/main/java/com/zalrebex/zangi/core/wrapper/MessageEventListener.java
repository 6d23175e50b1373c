package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.MessageEvent;

/**
 * Receives the chat events of the native core (set with ZangiWrapper.setMsgCallBack). Called on
 * the core's own thread.
 */
public interface MessageEventListener {

    void onMessageEvent(MessageEvent event);
}
