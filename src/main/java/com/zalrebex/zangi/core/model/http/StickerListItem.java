/*
 * Describes one sticker package: its id, author, price, category, description, name, count, url,
 * position, product id and country, plus three nullable flags. The class is Serializable so
 * instances can be written with Java serialization, and every field has a plain getter and setter
 * with no checks. The three flags are Boolean objects, so null stays distinct from false.
 */
package com.zalrebex.zangi.core.model.http;

import java.io.Serializable;

/**
 * StickerListItem
 */

public class StickerListItem implements Serializable {

    /**
     * Primitive ints here and on count and position read 0 when never set.
     */
    int stickerPackageId;
    String author;
    /**
     * Kept as text; nothing in this class parses or checks it as a number.
     */
    String price;
    String stickerCategory;
    String desc;
    String name;
    int count;
    String url;
    int position;
    String prodId;
    String country;
    /**
     * Unboxing a null value from getFree into a boolean throws NullPointerException, so callers
     * should null-check first; the same holds for purchased and featured.
     */
    Boolean free;
    /**
     * Unlike the package-private fields above, purchased and featured are private, so same-package
     * code can reach them only through their accessors.
     */
    private Boolean purchased;
    private Boolean featured;

    /**
     * Get stickerPackageId
     *
     * @return stickerPackageId
     **/
    public int getStickerPackageId() {
        return stickerPackageId;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Get price
     *
     * @return price
     **/
    public String getPrice() {
        return price;
    }

    /**
     * Get stickerCategory
     *
     * @return stickerCategory
     **/
    public String getStickerCategory() {
        return stickerCategory;
    }

    /**
     * Get desc
     *
     * @return desc
     **/
    public String getDesc() {
        return desc;
    }

    /**
     * Get name
     *
     * @return name
     **/
    public String getName() {
        return name;
    }

    /**
     * Get count
     *
     * @return count
     **/
    public int getCount() {
        return count;
    }

    /**
     * Get url
     *
     * @return url
     **/
    public String getUrl() {
        return url;
    }

    /**
     * Get position
     *
     * @return position
     **/
    public int getPosition() {
        return position;
    }

    /**
     * Get prodId
     *
     * @return prodId
     **/
    public String getProdId() {
        return prodId;
    }

    /**
     * Get country
     *
     * @return country
     **/
    public String getCountry() {
        return country;
    }

    /**
     * Get free
     *
     * @return free
     **/
    public Boolean getFree() {
        return free;
    }

    public Boolean getPurchased() {
        return purchased;
    }

    public Boolean getFeatured() {
        return featured;
    }


    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFeatured(Boolean featured) {
        this.featured = featured;
    }

    public void setFree(Boolean free) {
        this.free = free;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public void setPurchased(Boolean purchased) {
        this.purchased = purchased;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    public void setStickerPackageId(int stickerPackageId) {
        this.stickerPackageId = stickerPackageId;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
