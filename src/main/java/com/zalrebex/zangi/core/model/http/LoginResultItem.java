package com.zalrebex.zangi.core.model.http;

/**
 * The answer to a login: the promotions open to the user and, for a dummy account, the username the
 * server gave it and whether it holds a gift (and how many).
 */
public class LoginResultItem {

    private PromotionData promotionData;
    private boolean dummy;
    private String username;
    private boolean gift;
    private int giftCount;

    public PromotionData getPromotionData() {
        return promotionData;
    }

    public void setPromotionData(PromotionData promotionData) {
        this.promotionData = promotionData;
    }

    public boolean isDummy() {
        return dummy;
    }

    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isGift() {
        return gift;
    }

    public void setGift(boolean gift) {
        this.gift = gift;
    }

    public int getGiftCount() {
        return giftCount;
    }

    public void setGiftCount(int giftCount) {
        this.giftCount = giftCount;
    }
}
