package com.zalrebex.zangi.core.model.sticker;

import java.util.ArrayList;
import java.util.List;

/** The stickers of one row of a pack in the chat's sticker panel. */
public class StickerGroup {

    private final List<Sticker> stickers = new ArrayList<Sticker>();

    public List<Sticker> getStickers() {
        return stickers;
    }
}
