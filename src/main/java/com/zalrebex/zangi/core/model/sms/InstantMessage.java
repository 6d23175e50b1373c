package com.zalrebex.zangi.core.model.sms;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An instant notice from the chat server: seen, typing or a user's online status. status is 1
 * online, 0 offline, 2 hidden; lastActivity is the seconds since the user was last seen, -1 when
 * unknown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstantMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String msgId;
    private String from;
    private String alias;
    private int status;
    private long lastActivity = -1;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }
}
