package com.zalrebex.zangi.core.model.http;

/** A call missed while the app was away: the caller, the alias it called from and the time in ms. */
public class MissedCall {

    private String from;
    private String alias;
    private long time;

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

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
