package com.zalrebex.zangi.core.model.http;

/** A tab of the sticker market: its key (the list it shows) and its title. */
public class StickersTabInfoItem {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
