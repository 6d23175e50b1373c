package com.zalrebex.zangi.core.model.stickers;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnySetter;

/** A sticker pack name in several languages, read from {"en": "...", "default": "..."}. */
public class StickerName {

    private final Map<String, String> localeMap = new HashMap<String, String>();

    @JsonAnySetter
    public void put(String language, String name) {
        localeMap.put(language, name);
    }

    public Map<String, String> getLocaleMap() {
        return localeMap;
    }
}
