package com.zalrebex.wizzy.screens.call.activity;

/**
 * The call activity: remembers that a chat is to be opened when the call screen closes.
 */
public interface CallActivity2 {
    void setOpenChat(boolean openChat);
}
