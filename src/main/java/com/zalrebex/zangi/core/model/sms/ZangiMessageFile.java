package com.zalrebex.zangi.core.model.sms;

/**
 * A message that carries a file (image, video or voice). The file travels through the file store
 * under getFileRemotePath(); the JSON form is the one of ZangiMessage.
 */
public class ZangiMessageFile extends ZangiMessage {

    private static final long serialVersionUID = 1L;

    /** The file store bucket that uploads, downloads and deletes use. */
    private static final String PICTURE_BUCKET = "whitel/wizzy/wizzyfiletransfer";

    public ZangiMessageFile() {
    }

    public String getPictureBucket() {
        return PICTURE_BUCKET;
    }

    /** The local file name: the message id with the extension of its kind. */
    public String getFileName() {
        switch (getMsgType()) {
            case VIDEO:
                return getMsgId() + ".mp4";
            case VOICE:
                return getMsgId() + ".m4a";
            default:
                return getMsgId() + ".jpg";
        }
    }
}
