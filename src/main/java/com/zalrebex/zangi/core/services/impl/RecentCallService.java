/*
 * Keeps the call history in a SQLite table with one row per call and reads it back as grouped
 * entries. addRecentCall inserts a row and can broadcast that the list changed; getRecents reads
 * rows newest first and folds consecutive calls with the same digits into one ZangiRecent;
 * deleteRecentsByNumber and clearAll remove rows. All access goes through one lazily created
 * instance and its database helper.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.recent.ZangiRecent;
import com.zalrebex.zangi.core.model.recent.ZangiRecentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The call history: every call kept in its own table, read back newest first with the calls in a row
 * to or from one number grouped into one entry.
 */
public class RecentCallService {
    private static RecentCallService instance;
    private Db db;

    public static synchronized RecentCallService getInstance() {
        if (instance == null) {
            instance = new RecentCallService();
        }
        return instance;
    }

    /**
     * The helper is rebuilt when the application context differs from the one it was made with;
     * the lock makes the check and the creation one step across threads.
     */
    private synchronized SQLiteDatabase database() {
        Context context = ZangiApplication.getContext();
        if (db == null || db.context != context) {
            db = new Db(context);
        }
        return db.getWritableDatabase();
    }

    private static class Db extends SQLiteOpenHelper {
        private final Context context;

        Db(Context context) {
            super(context, "recents.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Call and media types are stored as enum constant names and start and end as longs;
            // rows holding a name with no matching constant cannot be read back by getRecents.
            db.execSQL("CREATE TABLE recents (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER,"
                    + " media TEXT, start INTEGER, end INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** Stores the call; with notify the recent list is told to reload. */
    public void addRecentCall(ZangiRecentItem call, boolean notify) {
        ContentValues values = new ContentValues();
        values.put("number", call.getNumber());
        values.put("type", call.getCallType().name());
        values.put("media", call.getMediaType().name());
        values.put("start", call.getStartTime());
        values.put("end", call.getEndTime());
        database().insert("recents", null, values);
        if (notify) {
            ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wizzy.UPDATE_RECENT_LIST_UI_KEY"));
        }
    }

    /** The history newest first, all calls or the missed ones only. */
    public List<ZangiRecent> getRecents(boolean missedOnly) {
        // Sorting by start descending puts the newest call first; with missedOnly only MISSED rows
        // are read, so grouping joins missed calls alone.
        Cursor c = missedOnly
                ? database().query("recents", null, "type = ?", new String[]{RecentCallType.MISSED.name()}, null, null, "start DESC")
                : database().query("recents", null, null, null, null, null, "start DESC");
        List<ZangiRecent> recents = new ArrayList<ZangiRecent>();
        List<ZangiRecentItem> row = new ArrayList<ZangiRecentItem>();
        try {
            while (c.moveToNext()) {
                ZangiRecentItem item = new ZangiRecentItem();
                item.setNumber(c.getString(c.getColumnIndexOrThrow("number")));
                // valueOf throws for a stored name with no matching constant; the finally block
                // still closes the cursor.
                item.setCallType(RecentCallType.valueOf(c.getString(c.getColumnIndexOrThrow("type"))));
                item.setMediaType(MediaType.valueOf(c.getString(c.getColumnIndexOrThrow("media"))));
                item.setStartTime(c.getLong(c.getColumnIndexOrThrow("start")));
                item.setEndTime(c.getLong(c.getColumnIndexOrThrow("end")));
                // A new group starts when this call's digits differ from those of the current
                // group's first call; for example rows +12, 12, 34, 12 in that order give three
                // groups: [+12, 12], [34], [12].
                if (!row.isEmpty() && !digits(row.get(0).getNumber()).equals(digits(item.getNumber()))) {
                    // A group is labelled with the number of its newest call as stored, so the
                    // label may have or lack the plus sign.
                    recents.add(new ZangiRecent(row.get(0).getNumber(), null, row));
                    row = new ArrayList<ZangiRecentItem>();
                }
                row.add(item);
            }
        } finally {
            c.close();
        }
        // The last group has no later row to close it, so it is added after the loop.
        if (!row.isEmpty()) {
            recents.add(new ZangiRecent(row.get(0).getNumber(), null, row));
        }
        return recents;
    }

    /** Removes every call to or from the number, written with or without "+". */
    public void deleteRecentsByNumber(String number) {
        String digits = digits(number);
        // Matches stored text exactly: for input "+1 (2) 3" the digits are 123, so rows stored as
        // 123 or +123 go, while a row stored as "1 23" stays.
        database().delete("recents", "number = ? OR number = ?", new String[]{digits, "+" + digits});
    }

    public void clearAll() {
        database().delete("recents", null, null);
    }

    private static String digits(String number) {
        // Drops every non-digit character; null gives an empty result, so adjacent rows without a
        // number fall into one group.
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }
}
