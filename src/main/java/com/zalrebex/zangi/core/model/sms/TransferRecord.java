/*
 * Ties one running file transfer to its message, keeping both the message object and its id. It
 * also holds the local file and the remote path, and download tells the direction.
 */
package com.zalrebex.zangi.core.model.sms;

import java.io.File;

/** One upload or download running in the file store, tied to its message. */
public class TransferRecord {

    private int id;
    private String msgId;
    /**
     * True for a download, false for an upload.
     */
    private boolean download;
    /**
     * The file message the transfer belongs to; msgId is kept beside it.
     */
    private ZangiMessageFile messageFile;
    private File file;
    /**
     * The key of the file in the file store.
     */
    private String remotePath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public ZangiMessageFile getMessageFile() {
        return messageFile;
    }

    public void setMessageFile(ZangiMessageFile messageFile) {
        this.messageFile = messageFile;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }
}
