package com.zalrebex.zangi.core.model.sticker;

import com.zalrebex.zangi.core.connection.keepalive.StoragePaths;

import java.io.File;

/**
 * One sticker: its name (the file of a pack sticker, or the id of a sticker that comes with the app or
 * with a message) and its place in its row of the chat's sticker panel, as StickersAdapter reads it:
 * order = first slot across, type = first 40 dp cell down, packId = slots wide, id = cells high.
 */
public class Sticker {

    private String name;
    private int order;
    private int type;
    private int packId = 1;
    private int id = 4;

    public Sticker(String name) {
        this.name = name;
    }

    public Sticker(String name, int order) {
        this.name = name;
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public int getType() {
        return type;
    }

    public int getPackId() {
        return packId;
    }

    public int getId() {
        return id;
    }

    /** The pack the sticker belongs to (the part before "_" of its message info); 0 when none. */
    public int getBucketId() {
        String info = toZangiMessage(false);
        int cut = info.indexOf('_');
        try {
            return cut > 0 ? Integer.parseInt(info.substring(0, cut)) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The info a message carries for this sticker: "<pack>_<sticker>" for the file of an installed pack
     * (".../stickers/2001/mdpi/3.png" gives "2001_3"), else the name itself; withExtension adds ".png".
     */
    public String toZangiMessage(boolean withExtension) {
        String info = name;
        if (name.startsWith(StoragePaths.STICKERS_PATH)) {
            String relative = name.substring(StoragePaths.STICKERS_PATH.length());
            String file = new File(name).getName();
            info = relative.substring(0, relative.indexOf('/')) + "_" + file.substring(0, file.lastIndexOf('.'));
        }
        return withExtension ? info + ".png" : info;
    }
}
