/*
 * Manages sticker packs, their files and the recent-sticker list on top of the shared SQLite
 * database and the sticker folders. db() creates the tables lazily before any query. The sticker
 * panel is built by listing a pack's density folder on disk. Pack archives and single files are
 * fetched on one background executor, so downloads run one at a time in the order they were asked
 * for; each outcome updates the pack row and is reported through broadcasts. The recent list is
 * capped and ordered most recent first.
 */
package com.zalrebex.zangi.core.connection.keepalive;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sticker.ConversationItem;
import com.zalrebex.zangi.core.model.sticker.DownloadedStickerInfo;
import com.zalrebex.zangi.core.model.sticker.RecentSticker;
import com.zalrebex.zangi.core.model.sticker.Sticker;
import com.zalrebex.zangi.core.model.sticker.StickerGroup;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The sticker packs. A pack is kept as a row of the table sticker_buckets of the app's database and its
 * stickers as the files of its folder under StoragePaths.STICKERS_PATH (its archive from the sticker
 * server, unpacked); the market's banners, previews and avatars go under StoragePaths.e. The files come
 * from the server's folder /stickers/&lt;dir&gt;/&lt;file&gt;, asked for with the session of the HTTP API
 * (a paid pack's archive is given only to the user who bought it). The recent stickers are the table
 * recent_stickers.
 */
public class DefaultGroupService implements StickerService {

    private static final String TAG = DefaultGroupService.class.getCanonicalName();
    private static final String FILES_URL = "https://api.voipservice.example/stickers/";
    /** Stickers in one row of the chat's sticker panel. */
    private static final int ROW_SIZE = 4;
    /**
     * The most rows kept in recent_stickers; addRecentSticker deletes the older ones.
     */
    private static final int MAX_RECENT = 20;

    /**
     * One thread, so pack and file downloads never run in parallel and each one waits for those
     * queued before it.
     */
    private final ExecutorService downloader = Executors.newSingleThreadExecutor();
    /**
     * Packs queued or downloading; guarded by its own lock and copied out by getDownloadQueue.
     */
    private final ArrayList<DownloadedStickerInfo> downloadQueue = new ArrayList<DownloadedStickerInfo>();
    /**
     * Keys of the form dir/fileName for files being downloaded; add returning false for a key
     * already present is what drops duplicate requests.
     */
    private final Set<String> filesDownloading = Collections.synchronizedSet(new HashSet<String>());
    /**
     * The database instance the tables were last created in; when StoragePaths.database() returns
     * a different instance, db() runs the CREATE statements again.
     */
    private SQLiteDatabase tablesMadeIn;

    /** What a sticker message's info ("2001_3") names: its pack (category) and its file. */
    public static class StickerItem {
        private final String categoryId;
        private final String name;

        StickerItem(String categoryId, String name) {
            this.categoryId = categoryId;
            this.name = name;
        }

        public String getCategoryId() {
            return categoryId;
        }

        /** The pack's folder, with the screen density's folder when withDensity. */
        public String getCategoryKey(boolean withDensity) {
            return categoryId + (withDensity ? MediaUtils.getDensitySuffix(ZangiApplication.getContext()) : "");
        }

        public String getFolderName() {
            return categoryId;
        }

        /** The name the sticker's file is downloaded under, unique among all packs: "2001_3.png". */
        public String getFileName(boolean withExtension) {
            return categoryId + "_" + name + (withExtension ? ".png" : "");
        }
    }

    @Override
    public boolean start() {
        // Opens the database here so the tables exist before any pack or recent query.
        db();
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    /**
     * Synchronized so threads that meet a new database instance do not both update tablesMadeIn at
     * once; CREATE TABLE IF NOT EXISTS keeps a repeat harmless.
     */
    private synchronized SQLiteDatabase db() {
        SQLiteDatabase db = StoragePaths.database();
        if (db != tablesMadeIn) {
            db.execSQL("CREATE TABLE IF NOT EXISTS sticker_buckets (bucket_id INTEGER PRIMARY KEY, name TEXT,"
                    + " folder_name TEXT, download_path TEXT, path TEXT, sort_order INTEGER, shown INTEGER,"
                    + " downloaded INTEGER, downloading INTEGER, active INTEGER, is_default INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS recent_stickers (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " info TEXT, file_path TEXT, market INTEGER, used INTEGER)");
            tablesMadeIn = db;
        }
        return db;
    }

    // packs

    private static ConversationItem readBucket(Cursor c) {
        // Reads the columns by position, so their order has to match the CREATE TABLE in db();
        // queryBuckets selects every column for this reason.
        ConversationItem item = new ConversationItem();
        item.setBucketId(c.getInt(0));
        item.setName(c.getString(1));
        item.setFolderName(c.getString(2));
        item.setDownloadPath(c.getString(3));
        item.setPath(c.getString(4));
        item.setOrder(c.getInt(5));
        item.setShown(c.getInt(6) != 0);
        item.setDownloaded(c.getInt(7) != 0);
        item.setDownloading(c.getInt(8) != 0);
        item.setActive(c.getInt(9) != 0);
        item.setDefault(c.getInt(10) != 0);
        return item;
    }

    private static ContentValues bucketValues(ConversationItem item) {
        ContentValues values = new ContentValues();
        values.put("bucket_id", item.getBucketId());
        values.put("name", item.getName());
        values.put("folder_name", item.getFolderName());
        values.put("download_path", item.getDownloadPath());
        values.put("path", item.getPath());
        values.put("sort_order", item.getOrder());
        values.put("shown", item.isShown() ? 1 : 0);
        values.put("downloaded", item.isDownloaded() ? 1 : 0);
        values.put("downloading", item.isDownloading() ? 1 : 0);
        values.put("active", item.isActive() ? 1 : 0);
        values.put("is_default", item.isDefault() ? 1 : 0);
        return values;
    }

    private List<ConversationItem> queryBuckets(String selection, String[] args) {
        List<ConversationItem> items = new ArrayList<ConversationItem>();
        // Rows come sorted by sort_order, then bucket_id, which lets addBucket take the last row
        // as the current last place.
        Cursor c = db().query("sticker_buckets", null, selection, args, null, null, "sort_order, bucket_id");
        try {
            while (c.moveToNext()) {
                items.add(readBucket(c));
            }
        } finally {
            c.close();
        }
        return items;
    }

    @Override
    public ConversationItem getBucket(int bucketId) {
        List<ConversationItem> items = queryBuckets("bucket_id = ?", new String[]{String.valueOf(bucketId)});
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public List<ConversationItem> getStickerBuckets() {
        return queryBuckets(null, null);
    }

    /** A new pack goes after the stored ones. */
    @Override
    public void addBucket(ConversationItem bucket) {
        List<ConversationItem> items = getStickerBuckets();
        // Only an order of 0 is replaced: with stored orders 0, 1 and 4 a new pack gets 5, while
        // the first pack in an empty table keeps 0.
        if (bucket.getOrder() == 0 && !items.isEmpty()) {
            bucket.setOrder(items.get(items.size() - 1).getOrder() + 1);
        }
        // CONFLICT_REPLACE makes adding an existing bucket_id overwrite that pack's row.
        db().insertWithOnConflict("sticker_buckets", null, bucketValues(bucket), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** A change of a pack's place or of whether it is shown tells the chat to rebuild its sticker panel. */
    @Override
    public void updateBucket(ConversationItem bucket) {
        // The old row is read before the update, because reading it afterwards would return the
        // new values.
        ConversationItem old = getBucket(bucket.getBucketId());
        db().update("sticker_buckets", bucketValues(bucket), "bucket_id = ?", new String[]{String.valueOf(bucket.getBucketId())});
        // Changes to other columns, such as downloaded or active, are written without a broadcast,
        // and an unknown bucket_id sends none either.
        if (old != null && (old.getOrder() != bucket.getOrder() || old.isShown() != bucket.isShown())) {
            Intent intent = new Intent(AppConstants.STICKERS_CHANGED_ACTION);
            intent.putExtra(AppConstants.STICKERS_CHANGED_EXTRA, true);
            ZangiApplication.getContext().sendBroadcast(intent);
        }
    }

    private static String packFolder(int bucketId) {
        return StoragePaths.STICKERS_PATH + bucketId + MediaUtils.getDensitySuffix(ZangiApplication.getContext());
    }

    private static int stickerNumber(File file) {
        String name = file.getName();
        try {
            // Only called on .png names, so a dot is always present; "12.png" gives 12, and a name
            // that is not a number sorts last.
            return Integer.parseInt(name.substring(0, name.lastIndexOf('.')));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /** The pack's .png files in their numbers' order, ROW_SIZE to a row, each one slot wide. */
    @Override
    public List<StickerGroup> getStickerGroups(int bucketId) {
        List<StickerGroup> groups = new ArrayList<StickerGroup>();
        File[] files = new File(packFolder(bucketId)).listFiles();
        // listFiles returns null when the folder is missing or unreadable, which gives an empty
        // panel.
        if (files == null) {
            return groups;
        }
        List<File> stickers = new ArrayList<File>();
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".png")) {
                stickers.add(file);
            }
        }
        // Number order comes first, so "2.png" is placed before "10.png"; equal numbers, including
        // two non-numeric names, fall back to text order.
        Collections.sort(stickers, (a, b) -> stickerNumber(a) != stickerNumber(b)
                ? Integer.compare(stickerNumber(a), stickerNumber(b)) : a.getName().compareTo(b.getName()));
        for (int i = 0; i < stickers.size(); i++) {
            // With 10 stickers this makes rows of 4, 4 and 2, and each sticker's slot is its index
            // modulo 4.
            if (i % ROW_SIZE == 0) {
                groups.add(new StickerGroup());
            }
            groups.get(groups.size() - 1).getStickers().add(new Sticker(stickers.get(i).getAbsolutePath(), i % ROW_SIZE));
        }
        return groups;
    }

    // downloads

    /** The file from the sticker server, or null when it is refused (not found, or a pack not paid for). */
    private static byte[] fetch(String dir, String fileName) throws IOException {
        // Runs of slashes collapse to one, so dir "2001/" and fileName "a.zip" request
        // stickers/2001/a.zip under FILES_URL.
        return get(FILES_URL + (dir + "/" + fileName).replaceAll("/+", "/"));
    }

    /** The file at the address (the server's host follows the wizzy.server setting), or null when it is refused. */
    static byte[] get(String url) throws IOException {
        HttpApiClient api = HttpApiClient.getInstance();
        // Requests share the client's session and HTTP context, so they are serialized on the
        // HttpApiClient instance.
        synchronized (api) {
            // The fixed host in the URL is replaced by the wizzy.server system property when that
            // property is set.
            HttpResponse response = api.httpClient.execute(new HttpGet(url.replace("https://api.voipservice.example",
                    System.getProperty("wizzy.server", "https://api.voipservice.example"))), api.httpContext);
            // The body is read whatever the status, which consumes the response; only a 200 answer
            // returns it.
            byte[] data = EntityUtils.toByteArray(response.getEntity());
            return response.getStatusLine().getStatusCode() == 200 ? data : null;
        }
    }

    /**
     * Runs on the download thread. When the pack's archive is unpacked the pack is stored as downloaded and
     * active, and the market, the settings screen and the chat are told (STICKERS_UPDATED_ACTION,
     * STICKER_DOWNLOAD_ACTION, STICKERS_CHANGED_ACTION); when it fails the pack is stored as not
     * downloading and STICKER_DOWNLOAD_STOPPED_ACTION names it.
     */
    @Override
    public void downloadStickers(final String dir, final String fileName, String unused, final int bucketId, Activity activity) {
        // Only the application context is kept, so the queued task holds no reference to the
        // activity.
        final Context context = activity.getApplicationContext();
        final DownloadedStickerInfo info = new DownloadedStickerInfo(bucketId);
        // Queued before the task is submitted, so getDownloadQueue shows the pack while it waits
        // behind other downloads.
        synchronized (downloadQueue) {
            downloadQueue.add(info);
        }
        downloader.execute(() -> {
            boolean done = false;
            try {
                byte[] zip = fetch(dir, fileName);
                // A null archive, meaning a non-200 answer, leaves done false just as an
                // IOException does.
                if (zip != null) {
                    unzip(zip, new File(StoragePaths.STICKERS_PATH + dir));
                    done = true;
                }
            } catch (IOException e) {
                Logger.error(TAG, "Sticker pack " + bucketId + " not downloaded", e);
            }
            // The row is changed only if the pack is stored; downloaded and active both follow the
            // outcome, so a failed download also marks the pack inactive.
            ConversationItem bucket = getBucket(bucketId);
            if (bucket != null) {
                bucket.setDownloading(false);
                bucket.setDownloaded(done);
                bucket.setActive(done);
                db().update("sticker_buckets", bucketValues(bucket), "bucket_id = ?", new String[]{String.valueOf(bucketId)});
            }
            synchronized (downloadQueue) {
                downloadQueue.remove(info);
            }
            if (done) {
                context.sendBroadcast(new Intent(AppConstants.STICKERS_UPDATED_ACTION).putExtra(AppConstants.STICKERS_UPDATED_EXTRA, true));
                context.sendBroadcast(new Intent(AppConstants.STICKERS_CHANGED_ACTION).putExtra(AppConstants.STICKERS_CHANGED_EXTRA, true));
            } else {
                context.sendBroadcast(new Intent(AppConstants.STICKER_DOWNLOAD_STOPPED_ACTION).putExtra(AppConstants.STICKER_DOWNLOAD_STOPPED_PACKAGE_ID, bucketId));
            }
            // Sent for both outcomes, after the outcome-specific broadcasts, to mark the end of
            // the attempt.
            context.sendBroadcast(new Intent(AppConstants.STICKER_DOWNLOAD_ACTION).putExtra(AppConstants.STICKER_DOWNLOAD_FINISHED, true));
        });
    }

    /**
     * Writes each entry under folder, creating parent directories as needed, and stops with an
     * IOException at the first entry whose canonical path leaves folder, such as "../x"; entries
     * written before it stay on disk.
     */
    static void unzip(byte[] zip, File folder) throws IOException {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        try {
            String root = folder.getCanonicalPath();
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(folder, entry.getName());
                String path = file.getCanonicalPath();
                // Comparing against root plus the separator keeps a sibling folder such as "2001x"
                // from passing as inside "2001".
                if (!path.equals(root) && !path.startsWith(root + File.separator)) {
                    throw new IOException("Entry outside the pack folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    copy(in, file);
                }
            }
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, File file) throws IOException {
        // Closes only the output; the caller owns the input stream and closes it.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // On a ZipInputStream, read returns -1 at the end of the current entry, so the copy
            // stops there and the loop in unzip moves on to the next entry.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    @Override
    public ArrayList<DownloadedStickerInfo> getDownloadQueue() {
        synchronized (downloadQueue) {
            // Returns a copy so callers can iterate while the download thread changes the list.
            return new ArrayList<DownloadedStickerInfo>(downloadQueue);
        }
    }

    /**
     * Saves the file as StoragePaths.e + dir + "/" + fileName and, when it is there, tells the market
     * screens and the chat (STICKER_FILE_DOWNLOADED_ACTION, DOWNLOAD_FILE_ACTION and DOWNLOAD_COMPLETE_ACTION
     * with "download_complite", "fileName", "file_path", "bucket_id", the first part of dir, and "msg_id",
     * the message whose sticker it is, or "").
     */
    @Override
    public void downloadFile(final String dir, final String fileName, final String msgId) {
        final String key = dir + "/" + fileName;
        // A second request for the same dir and fileName while the first is pending is ignored and
        // sends no broadcast.
        if (!filesDownloading.add(key)) {
            return;
        }
        downloader.execute(() -> {
            try {
                byte[] data = fetch(dir, fileName);
                if (data != null) {
                    File file = new File(StoragePaths.e + dir + "/" + fileName);
                    file.getParentFile().mkdirs();
                    // The file is written before the broadcasts, so receivers find it at
                    // file_path.
                    copy(new ByteArrayInputStream(data), file);
                    // Done before the broadcasts, so a row they redraw draws the sticker.
                    filesDownloading.remove(key);
                    for (String action : Arrays.asList(AppConstants.STICKER_FILE_DOWNLOADED_ACTION, AppConstants.DOWNLOAD_FILE_ACTION,
                            AppConstants.DOWNLOAD_COMPLETE_ACTION)) {
                        Intent intent = new Intent(action);
                        intent.putExtra("download_complite", true);
                        intent.putExtra("fileName", fileName);
                        intent.putExtra("file_path", file.getAbsolutePath());
                        // bucket_id is the part of dir before the first slash, e.g. "2001" for
                        // "2001/baners".
                        intent.putExtra("bucket_id", dir.split("/")[0]);
                        intent.putExtra("msg_id", msgId);
                        ZangiApplication.getContext().sendBroadcast(intent);
                    }
                }
            } catch (IOException e) {
                Logger.error(TAG, "Sticker file " + key + " not downloaded", e);
            } finally {
                // Removing the key again in finally clears it when the server refuses the file or
                // writing fails; removing it twice is harmless for a set.
                filesDownloading.remove(key);
            }
        });
    }

    @Override
    public boolean isStickerDownloading(String fileName) {
        // Iterating a synchronized set needs its lock held by hand.
        synchronized (filesDownloading) {
            for (String key : filesDownloading) {
                // Matches on the file name alone, so the same name under two dirs counts as
                // downloading while either one is.
                if (key.endsWith("/" + fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public File getStickerFile(String fileName, Context context) {
        // For a default sticker "3.png" the path is StoragePaths.e + "missdefaultstickers" +
        // density suffix + "/3.png".
        return new File(StoragePaths.e + "missdefaultstickers" + MediaUtils.getDensitySuffix(context) + "/" + fileName);
    }

    /** The sticker in its installed pack, else where a message's sticker is downloaded to. */
    @Override
    public File getStickerFileByName(String fileName, Context context) {
        // For "2001_3.png" the installed file is STICKERS_PATH + "2001" + density suffix +
        // "/3.png"; if it is missing, StoragePaths.e + "2001" + density suffix + "/2001_3.png" is
        // returned. A name without '_' gives an empty pack and keeps the whole name.
        int cut = fileName.indexOf('_');
        String pack = fileName.substring(0, Math.max(cut, 0));
        File installed = new File(StoragePaths.STICKERS_PATH + pack + MediaUtils.getDensitySuffix(context) + "/" + fileName.substring(cut + 1));
        return installed.exists() ? installed : new File(StoragePaths.e + pack + MediaUtils.getDensitySuffix(context) + "/" + fileName);
    }

    @Override
    public StickerItem getStickerItem(String msgInfo) {
        int cut = msgInfo == null ? -1 : msgInfo.indexOf('_');
        // Needs a numeric pack before the first underscore: "2001_3" gives pack 2001 and name "3",
        // while "_3", "abc_3" and null give null.
        if (cut <= 0 || !msgInfo.substring(0, cut).matches("\\d+")) {
            return null;
        }
        return new StickerItem(msgInfo.substring(0, cut), msgInfo.substring(cut + 1));
    }

    @Override
    public boolean isCategoryDownloaded(String categoryKey) {
        // A pack counts as downloaded when its folder exists, whatever files it holds.
        return new File(StoragePaths.STICKERS_PATH + categoryKey).isDirectory();
    }

    // stickers and recent stickers

    @Override
    public Sticker getSticker(String name) {
        return new Sticker(name);
    }

    @Override
    public Sticker getSticker(int recentId) {
        // recentId is the row id that addRecentSticker keeps stable; an unknown id gives null.
        Cursor c = db().query("recent_stickers", new String[]{"file_path"}, "id = ?", new String[]{String.valueOf(recentId)}, null, null, null);
        try {
            return c.moveToFirst() ? new Sticker(c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    /** Keeps one row per sticker (its message info) and the last MAX_RECENT stickers. */
    @Override
    public void addRecentSticker(RecentSticker sticker, boolean notify) {
        String path = sticker.getFilePath();
        // The message info, not the path, identifies a sticker, so the same sticker reached
        // through two paths shares one row.
        String info = new Sticker(path).toZangiMessage(false);
        SQLiteDatabase db = db();
        ContentValues values = new ContentValues();
        values.put("used", System.currentTimeMillis());
        // A sticker used again keeps its row and id (the recent tab looks it up by that id).
        if (db.update("recent_stickers", values, "info = ?", new String[]{info}) == 0) {
            values.put("info", info);
            values.put("file_path", path);
            values.put("market", sticker.isMarket() ? 1 : 0);
            db.insert("recent_stickers", null, values);
        }
        // Trims the table to the MAX_RECENT most recently used rows, with the newer id winning a
        // tie; with 21 rows the oldest one is deleted.
        db.delete("recent_stickers", "id NOT IN (SELECT id FROM recent_stickers ORDER BY used DESC, id DESC LIMIT ?)",
                new String[]{String.valueOf(MAX_RECENT)});
        Intent intent = new Intent(AppConstants.RECENT_STICKERS_ACTION);
        // The broadcast is sent whether or not notify is set; notify only goes into the extra.
        intent.putExtra(AppConstants.RECENT_STICKERS_UPDATED, notify);
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    @Override
    public ArrayList<RecentSticker> getRecentStickers() {
        ArrayList<RecentSticker> stickers = new ArrayList<RecentSticker>();
        Cursor c = db().query("recent_stickers", new String[]{"id", "info", "file_path", "market"}, null, null, null, null, "used DESC, id DESC");
        try {
            while (c.moveToNext()) {
                RecentSticker sticker = new RecentSticker();
                sticker.setStickerId(c.getInt(0));
                sticker.setName(c.getString(1));
                // Market stickers get a File and others a path, following the market column set at
                // insert.
                if (c.getInt(3) != 0) {
                    sticker.setFile(new File(c.getString(2)));
                } else {
                    sticker.setFilePath(c.getString(2));
                }
                sticker.setRecent(true);
                sticker.setSent(true);
                stickers.add(sticker);
            }
        } finally {
            c.close();
        }
        return stickers;
    }

    // paths

    @Override
    public String getBannerPath(String bannerId) {
        // These paths are built from the ids and the density suffix only; nothing checks that the
        // files exist.
        return StoragePaths.e + bannerId + "/baners" + MediaUtils.getDensitySuffix(ZangiApplication.getContext()) + "/baner.png";
    }

    @Override
    public String getMarketAvatarPath(String bucketId) {
        return StoragePaths.e + bucketId + MediaUtils.getDensitySuffix(ZangiApplication.getContext()) + "/avatar.png";
    }

    @Override
    public String getBucketAvatarPath(String bucketId) {
        return StoragePaths.STICKERS_PATH + bucketId + MediaUtils.getDensitySuffix(ZangiApplication.getContext()) + "/other/avatar.png";
    }

    @Override
    public String getBucketIconPath(String bucketId) {
        return StoragePaths.STICKERS_PATH + bucketId + MediaUtils.getDensitySuffix(ZangiApplication.getContext()) + "/other/icon.png";
    }
}
