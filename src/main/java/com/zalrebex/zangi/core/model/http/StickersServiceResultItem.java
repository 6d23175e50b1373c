/*
 * Groups one stickers reply: a list of integer banner ids, a list of tab entries and a list of
 * sticker packages. Lists are stored and returned as given, and each is null until set.
 */
package com.zalrebex.zangi.core.model.http;

import java.util.List;

/**
 * StickersServiceResultItem
 */

public class StickersServiceResultItem {
    List<Integer> banners;
    List<StickersTabInfoItem> tabInfo;
    /**
     * Starts false; this class offers no accessor for it.
     */
    private boolean enabled = false;
    List<StickerListItem> stickers;

    /**
     * @return banners
     **/
    public List<Integer> getBanners() {
        return banners;
    }

    /**
     * Get tabInfo
     *
     * @return tabInfo
     **/
    public List<StickersTabInfoItem> getTabInfo() {
        return tabInfo;
    }

    public void setBanners(List<Integer> banners) {
        this.banners = banners;
    }

    public void setStickers(List<StickerListItem> stickers) {
        this.stickers = stickers;
    }

    public void setTabInfo(List<StickersTabInfoItem> tabInfo) {
        this.tabInfo = tabInfo;
    }

    public List<StickerListItem> getStickers() {
        return stickers;
    }
}
