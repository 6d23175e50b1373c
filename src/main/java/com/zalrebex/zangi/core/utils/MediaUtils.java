package com.zalrebex.zangi.core.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.zalrebex.zangi.core.connection.keepalive.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's media files: its directories, image decoding and saving, and the screen-density
 * folder that sticker packs, banners and previews are kept and fetched under.
 */
public final class MediaUtils {

    private static final String TAG = MediaUtils.class.getSimpleName();
    private static final String BACKGROUND_URL = "https://api.voipservice.example/backgrounds/backgrounds.zip";

    private MediaUtils() {
    }

    /** Creates every directory the app keeps files in. */
    public static void createDirectories() {
        String[] dirs = { StoragePaths.storageDir, StoragePaths.FILES_DIR, StoragePaths.THUMBNAILS_DIR,
                StoragePaths.IMAGE_DIR, StoragePaths.VOICE_DIR, StoragePaths.MAP_DIR, StoragePaths.LINK_THUMB_DIR,
                StoragePaths.STICKERS_PATH, StoragePaths.e, StoragePaths.albumDir, StoragePaths.backgroundDirectory };
        for (String dir : dirs) {
            File f = new File(dir);
            if (!f.isDirectory() && !f.mkdirs()) {
                Logger.warn(TAG, "cannot create " + dir);
            }
        }
    }

    /** The image at path, scaled down so that neither side exceeds maxSize. */
    public static Bitmap decodeScaledBitmap(String path, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int largest = Math.max(options.outWidth, options.outHeight);
        if (largest <= 0) {
            throw new IOException("not an image: " + path);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (largest / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        return bitmap;
    }

    /** Writes the bitmap as a JPEG file at path. */
    public static void saveBitmap(String path, Bitmap bitmap) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    /**
     * Writes the bitmap as a JPEG file named name among the files to send (temporary) or the
     * saved images, and gives its path.
     */
    public static String saveBitmap(Bitmap bitmap, String name, boolean temporary) throws IOException {
        createDirectories();
        String path = (temporary ? StoragePaths.FILES_DIR : StoragePaths.IMAGE_DIR) + name;
        saveBitmap(path, bitmap);
        return path;
    }

    /** Makes sure the file name exists among the files to send; replace empties an existing one. */
    public static File prepareFile(String name, boolean replace) throws IOException {
        createDirectories();
        File file = new File(StoragePaths.FILES_DIR + name);
        if (replace && file.exists() && !file.delete()) {
            throw new IOException("cannot replace " + file);
        }
        file.createNewFile();
        return file;
    }

    /** The file path behind a file or media content URI, or null. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            Logger.error(TAG, "no path for " + uri, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Where the chat backgrounds are fetched from. */
    public static String getBackgroundUrl() {
        return BACKGROUND_URL;
    }

    /**
     * The chat background chosen: a preset's file name (kept in the backgrounds directory) or an
     * image's full path. Null when it cannot be read.
     */
    public static Bitmap getDefaultBackground(String background) {
        if (background == null) {
            return null;
        }
        String path = background.startsWith("/") ? background : StoragePaths.backgroundDirectory + background;
        try {
            return decodeScaledBitmap(path, 1636);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The density folder of the screen ("/xhdpi/"), put between a sticker pack's, banner's or
     * preview's id and its files.
     */
    public static String getDensitySuffix(Context context) {
        return "/" + densityName(context) + "/";
    }

    /** Folder of the stickers that come inside the app's assets. */
    public static String getAssetStickerDir(Context context) {
        return "stickers/" + densityName(context);
    }

    private static String densityName(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        }
        return "xxhdpi";
    }
}
