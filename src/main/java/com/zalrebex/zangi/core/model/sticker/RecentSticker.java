package com.zalrebex.zangi.core.model.sticker;

import java.io.File;

/**
 * A recently sent sticker: either one of a downloaded pack (its file and id; a "market" sticker) or
 * a built-in one (its asset path).
 */
public class RecentSticker {

    private int stickerId;
    private File file;
    private String filePath;
    private String name;
    private boolean recent;
    private boolean sent;

    public int getStickerId() {
        return stickerId;
    }

    public void setStickerId(int stickerId) {
        this.stickerId = stickerId;
    }

    /** A sticker of a downloaded pack, as opposed to a built-in one. */
    public boolean isMarket() {
        return file != null;
    }

    /** The key a pack sticker's image is loaded and cached under: its file. */
    public File getImageKey() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getFilePath() {
        return file != null ? file.getPath() : filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRecent() {
        return recent;
    }

    public void setRecent(boolean recent) {
        this.recent = recent;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }
}
