package com.zalrebex.zangi.core.model.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Base64;

import com.zalrebex.zangi.core.connection.keepalive.StoragePaths;
import com.zalrebex.zangi.core.utils.PhoneNumberUtils;

/**
 * A message that carries a file (image, video or voice). The file travels through the file store
 * under getFileRemotePath(); its thumbnail is kept in StoragePaths.THUMBNAILS_DIR under the file's
 * name. The JSON form is the one of ZangiMessage.
 */
public class ZangiMessageFile extends ZangiMessage {

    private static final long serialVersionUID = 1L;

    /** The file store bucket that uploads, downloads and deletes use. */
    private static final String PICTURE_BUCKET = "whitel/wizzy/wizzyfiletransfer";
    /** The longer side of a thumbnail, in pixels. */
    private static final int THUMB_SIZE = 320;

    public ZangiMessageFile() {
    }

    public String getPictureBucket() {
        return PICTURE_BUCKET;
    }

    /** The key in the file store: "<sender's number>/<msgId>", as the sender uploaded it. */
    @Override
    public String getFileRemotePath() {
        String path = super.getFileRemotePath();
        return path == null && isIncoming() ? PhoneNumberUtils.extractUsername(getFrom()) + "/" + getMsgId() : path;
    }

    /**
     * The local file's name; before there is a local file, the name a download gets: the message id
     * with the extension of its kind.
     */
    public String getFileName() {
        if (getFilePath() != null) {
            return new File(getFilePath()).getName();
        }
        switch (getMsgType()) {
            case VIDEO:
                return getMsgId() + ".mp4";
            case VOICE:
                return getMsgId() + ".m4a";
            default:
                return getMsgId() + ".jpg";
        }
    }

    /** Where the file is made ready for sending (a scaled image, a compressed video). */
    public String getTmpFilePath() {
        return StoragePaths.FILES_DIR + getMsgId() + getFileName();
    }

    public String getThumbPath() {
        return StoragePaths.THUMBNAILS_DIR + getFileName();
    }

    /** Makes the thumbnail of the local file: a frame of a video, a scaled copy of an image. */
    public void createThumbnails(Context context) {
        if (getFilePath() == null || getMsgType() == MessageType.VOICE) {
            return;
        }
        Bitmap thumb;
        if (getMsgType() == MessageType.VIDEO) {
            thumb = ThumbnailUtils.createVideoThumbnail(getFilePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getFilePath(), options);
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= THUMB_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            thumb = BitmapFactory.decodeFile(getFilePath(), options);
        }
        if (thumb == null) {
            return;
        }
        try (OutputStream out = openThumbnail()) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            new File(getThumbPath()).delete();
        }
    }

    /** Keeps the thumbnail that came with a received file message (a Base64 JPEG). */
    public void createThumbnailFromBase64(String base64) {
        if (base64 == null || base64.length() == 0) {
            return;
        }
        try (OutputStream out = openThumbnail()) {
            out.write(Base64.decode(base64, Base64.DEFAULT));
        } catch (IOException | IllegalArgumentException e) {
            new File(getThumbPath()).delete();
        }
    }

    /** The thumbnail, made first when there is none yet; null when none can be made. */
    public Bitmap getThumbnail(Context context) {
        if (!new File(getThumbPath()).exists()) {
            createThumbnails(context);
        }
        return BitmapFactory.decodeFile(getThumbPath());
    }

    private OutputStream openThumbnail() throws IOException {
        File file = new File(getThumbPath());
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }
}
