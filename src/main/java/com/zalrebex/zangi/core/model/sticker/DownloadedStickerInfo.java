package com.zalrebex.zangi.core.model.sticker;

/** A sticker pack waiting in, or going through, the download queue. */
public class DownloadedStickerInfo {

    private final int bucketId;

    public DownloadedStickerInfo(int bucketId) {
        this.bucketId = bucketId;
    }

    public int getBucketId() {
        return bucketId;
    }
}
