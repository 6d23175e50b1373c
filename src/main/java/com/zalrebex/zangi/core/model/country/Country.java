package com.zalrebex.zangi.core.model.country;

import java.io.Serializable;

/** A country: ISO 3166 code, English name and international dialing code (e.g. "AM", "Armenia", 374). */
public class Country implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String iso;
    private final String name;
    private final int code;

    public Country(String iso, String name, int code) {
        this.iso = iso;
        this.name = name;
        this.code = code;
    }

    public String getIso() {
        return iso;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }
}
