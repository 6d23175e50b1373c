package com.zalrebex.zangi.core.model.sms;

/** The user's own presence as sent to the chat server: {"online": true|false}. */
public class OnlineStatus {

    private final boolean online;

    public OnlineStatus(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }
}
