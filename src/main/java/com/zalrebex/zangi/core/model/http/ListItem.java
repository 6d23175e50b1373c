package com.zalrebex.zangi.core.model.http;

/** A social network user (id and name) as sent with a share. */
public class ListItem {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
