/*
 * Holds the stored record of one sticker pack as plain fields with getters and setters and no
 * logic of its own. A new item starts shown and active, and neither downloaded nor downloading.
 * The remaining fields stay zero or null until set.
 */
package com.zalrebex.zangi.core.model.sticker;

/**
 * A sticker pack (bucket) as kept on the device: its id, its name (a JSON map of language code to
 * name, see StickerName), where its files are, its place in the list and its state.
 */
public class ConversationItem {

    /**
     * An int, like the bucket ids that DownloadedStickerInfo and Sticker.getBucketId use.
     */
    private int bucketId;
    private String name;
    private String folderName;
    private String downloadPath;
    private String path;
    private int order;
    /**
     * Starts true, so a pack is shown until setShown(false) is called.
     */
    private boolean shown = true;
    private boolean downloaded;
    private boolean downloading;
    /**
     * Starts true, like shown.
     */
    private boolean active = true;
    /**
     * Named isDefault because default is a Java keyword; its setter is setDefault and its getter
     * isDefault.
     */
    private boolean isDefault;

    public int getBucketId() {
        return bucketId;
    }

    public void setBucketId(int bucketId) {
        this.bucketId = bucketId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
