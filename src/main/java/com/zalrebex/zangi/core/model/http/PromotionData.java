/*
 * A plain bean of nine int fields, each with a getter and setter that store and return the value
 * as is; no method checks ranges or ties the offer flags to their limits and counts.
 */
package com.zalrebex.zangi.core.model.http;

/**
 * The free-minute promotions open to the user: mining, share, gift and rate are 1 when offered;
 * the limits and counts bound them; miningCoef is the mining speed.
 */
public class PromotionData {

    /**
     * Any value, not just 0 or 1, is stored unchanged, so readers should test for 1 rather than
     * for non-zero.
     */
    private int mining;
    private int share;
    private int gift;
    private int rate;
    /**
     * Every int field starts at 0 until its setter runs, so a bean whose fields were never set
     * reads as all promotions off and all limits and counts zero.
     */
    private int miningLimit;
    private int shareCount;
    private int giftCount;
    private int rateCount;
    /**
     * Kept as an int, so a fractional coefficient cannot be held here.
     */
    private int miningCoef;

    public int getMining() {
        return mining;
    }

    public void setMining(int mining) {
        this.mining = mining;
    }

    public int getShare() {
        return share;
    }

    public void setShare(int share) {
        this.share = share;
    }

    public int getGift() {
        return gift;
    }

    public void setGift(int gift) {
        this.gift = gift;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getMiningLimit() {
        return miningLimit;
    }

    public void setMiningLimit(int miningLimit) {
        this.miningLimit = miningLimit;
    }

    public int getShareCount() {
        return shareCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public int getGiftCount() {
        return giftCount;
    }

    public void setGiftCount(int giftCount) {
        this.giftCount = giftCount;
    }

    public int getRateCount() {
        return rateCount;
    }

    public void setRateCount(int rateCount) {
        this.rateCount = rateCount;
    }

    public int getMiningCoef() {
        return miningCoef;
    }

    public void setMiningCoef(int miningCoef) {
        this.miningCoef = miningCoef;
    }
}
