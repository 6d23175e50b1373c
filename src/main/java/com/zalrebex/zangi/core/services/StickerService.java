package com.zalrebex.zangi.core.services;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.zangi.core.connection.BaseService;
import com.zalrebex.zangi.core.connection.keepalive.DefaultGroupService;
import com.zalrebex.zangi.core.model.sticker.ConversationItem;
import com.zalrebex.zangi.core.model.sticker.DownloadedStickerInfo;
import com.zalrebex.zangi.core.model.sticker.RecentSticker;
import com.zalrebex.zangi.core.model.sticker.Sticker;
import com.zalrebex.zangi.core.model.sticker.StickerGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The sticker packs: the installed ones, their files and downloads.
 */
public interface StickerService extends BaseService {

    /** The pack stored under this id, or null. */
    ConversationItem getBucket(int bucketId);

    /** Every stored pack, in the order the user gave them. */
    List<ConversationItem> getStickerBuckets();

    void addBucket(ConversationItem bucket);

    void updateBucket(ConversationItem bucket);

    /** The stickers of an installed pack, one group per row of the chat's sticker panel. */
    List<StickerGroup> getStickerGroups(int bucketId);

    /**
     * Downloads the pack's archive fileName from the folder dir of the sticker server and unpacks it
     * into the sticker folder; the pack's download ends with broadcasts (see the implementation). The
     * third argument is not used.
     */
    void downloadStickers(String dir, String fileName, String unused, int bucketId, Activity activity);

    /** The packs being downloaded. */
    ArrayList<DownloadedStickerInfo> getDownloadQueue();

    /**
     * Downloads one market file (banner, preview, avatar, the sticker of message msgId, or "") into the
     * market folder.
     */
    void downloadFile(String dir, String fileName, String msgId);

    /** True while the named sticker file of a message is being downloaded. */
    boolean isStickerDownloading(String fileName);

    /** The sticker named by a message of the stickers that are not in the app (the default folder). */
    File getStickerFile(String fileName, Context context);

    /** The file of a pack sticker named by DefaultGroupService.StickerItem.getFileName(true). */
    File getStickerFileByName(String fileName, Context context);

    /** What a message's info names: its pack (category) and file; null when it names no pack. */
    DefaultGroupService.StickerItem getStickerItem(String msgInfo);

    /** True when the pack folder named by StickerItem.getCategoryKey(true) is installed. */
    boolean isCategoryDownloaded(String categoryKey);

    /** A sticker by its file path or by the info of its message. */
    Sticker getSticker(String name);

    /** The sticker of a recent-stickers row. */
    Sticker getSticker(int recentId);

    /** Puts the sticker at the top of the recent stickers; notify tells the recent tab to reload. */
    void addRecentSticker(RecentSticker sticker, boolean notify);

    /** The recent stickers, the last sent first. */
    ArrayList<RecentSticker> getRecentStickers();

    String getBannerPath(String bannerId);

    /** The market avatar of a pack not installed. */
    String getMarketAvatarPath(String bucketId);

    /** The avatar of an installed pack. */
    String getBucketAvatarPath(String bucketId);

    /** The tab icon of an installed pack. */
    String getBucketIconPath(String bucketId);
}
