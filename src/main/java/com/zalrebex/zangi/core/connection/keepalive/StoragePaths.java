/*
 * Keeps the app's settings, messages and contacts in one SQLite database, and every read and write
 * here goes through the static database() helper. A message row holds the whole message as JSON,
 * plus copies of the fields that queries filter and sort by. toValues writes both, fromJson reads
 * the JSON back, and the two must stay in step with the column names the queries use. Contacts are
 * stored the same way, keyed by ext_id, with zangi and status columns for filtering. Bare phone
 * numbers become chat ids through toJid before chat lookups. A row whose JSON cannot be parsed is
 * logged and left out of the results.
 */
package com.zalrebex.zangi.core.connection.keepalive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.ChatSession;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.services.MessageStore;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The local store in the SQLite database "zangi.db": settings, messages (a message is kept as its
 * JSON with the columns it is looked up by) and the contacts (kept as JSON by phone contact id).
 * Also names the directories the app keeps its files in.
 */
public class StoragePaths implements MessageStore {

    private static final String TAG = StoragePaths.class.getCanonicalName();
    /**
     * Every directory below is built from this root and ends in "/", so a file name can be
     * appended directly.
     */
    public static final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Wizzy/";
    public static final String FILES_DIR = storageDir + "files/";
    public static final String THUMBNAILS_DIR = storageDir + "thumbnails/";
    public static final String IMAGE_DIR = storageDir + "images/";
    public static final String VOICE_DIR = storageDir + "voice/";
    public static final String MAP_DIR = storageDir + "maps/";
    public static final String LINK_THUMB_DIR = storageDir + "links/";
    public static final String STICKERS_PATH = storageDir + "stickers/";
    /** Sticker market previews and avatars. */
    public static final String e = storageDir + "market/";
    public static final String albumDir = storageDir + "album/";
    public static final String backgroundDirectory = storageDir + "backgrounds/";

    /**
     * Appended by toJid to a bare number to form the chat id stored in the messages.chat column.
     */
    private static final String JID_SUFFIX = "@msg.chat.example";
    /**
     * One helper shared by all instances; it is only read or replaced inside the synchronized
     * database() method.
     */
    private static Db db;
    /**
     * Unknown JSON properties are ignored, so stored JSON carrying fields the model classes lack
     * still reads instead of failing the row.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The app's database, opened for the current application; the blocked-numbers store shares
     * it.
     */
    static synchronized SQLiteDatabase database() {
        Context context = ZangiApplication.getContext();
        // The helper is rebuilt when the application context differs from the one it was opened
        // with, so it never holds a stale context.
        if (db == null || db.context != context) {
            db = new Db(context);
        }
        // getWritableDatabase opens the file, creating it and running onCreate on first use, which
        // is why start() calls this early.
        return db.getWritableDatabase();
    }

    private static class Db extends SQLiteOpenHelper {
        /**
         * Kept only so database() can tell whether the current application context is still the
         * one this helper was built for.
         */
        private final Context context;

        Db(Context context) {
            super(context, "zangi.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
            // Every column except json mirrors a message field so that SQL can filter and sort
            // without parsing JSON; remote is 1 only when the file's remote path is non-empty.
            db.execSQL("CREATE TABLE messages (msg_id TEXT PRIMARY KEY, chat TEXT, sender TEXT, time INTEGER,"
                    + " incoming INTEGER, status INTEGER, unread INTEGER, seen_delivered INTEGER,"
                    + " file INTEGER, remote INTEGER, json TEXT)");
            // Serves the usual lookup shape here, "chat = ?" ordered by time.
            db.execSQL("CREATE INDEX messages_chat ON messages (chat, time)");
            // ext_id is the key, so writeContact's CONFLICT_REPLACE overwrites the earlier row for
            // the same phone contact.
            db.execSQL("CREATE TABLE contacts (ext_id INTEGER PRIMARY KEY, id INTEGER, zangi INTEGER, status INTEGER, json TEXT)");
            db.execSQL("CREATE TABLE blocked (number TEXT PRIMARY KEY)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean start() {
        // Opening the database here moves its first creation to engine start rather than the first
        // query.
        database();
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    /**
     * Ids that already contain "@" pass through unchanged; otherwise a leading "+" is dropped and
     * the suffix is added, so "+123" and "123" give the same chat id.
     */
    private static String toJid(String jidOrNumber) {
        if (jidOrNumber.contains("@")) {
            return jidOrNumber;
        }
        return (jidOrNumber.startsWith("+") ? jidOrNumber.substring(1) : jidOrNumber) + JID_SUFFIX;
    }

    // settings

    @Override
    public boolean getBooleanSetting(String key, boolean defaultValue) {
        // Values are stored as the text "true" or "false"; any other stored text parses as false.
        return Boolean.parseBoolean(getSetting(key, String.valueOf(defaultValue)));
    }

    @Override
    public String getSetting(String key, String defaultValue) {
        Cursor c = database().query("settings", new String[]{"value"}, "key = ?", new String[]{key}, null, null, null);
        try {
            // With no row for the key, the default is returned without being written.
            return c.moveToFirst() ? c.getString(0) : defaultValue;
        } finally {
            c.close();
        }
    }

    @Override
    public void putSetting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE on the key column turns this into an upsert, so a key holds at most one
        // value.
        database().insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // messages

    private ContentValues toValues(ZangiMessage message) {
        ContentValues values = new ContentValues();
        values.put("msg_id", message.getMsgId());
        values.put("chat", message.getChat());
        values.put("sender", message.getFrom());
        values.put("time", message.getTime());
        values.put("incoming", message.isIncoming() ? 1 : 0);
        values.put("status", message.getMsgStatus());
        values.put("unread", message.isUnread() ? 1 : 0);
        values.put("seen_delivered", message.isSeenDelivered() ? 1 : 0);
        values.put("file", message.isFileMessage() ? 1 : 0);
        String remote = message.getFileRemotePath();
        // A null or empty remote path gives 0; getUndeliveredMessages relies on this flag to skip
        // file messages whose upload has not finished.
        values.put("remote", remote != null && remote.length() > 0 ? 1 : 0);
        // The JSON is the full copy that fromJson reads back; the columns above only serve
        // lookups.
        values.put("json", message.toJson());
        return values;
    }

    private ZangiMessage fromJson(String json, boolean file) {
        try {
            // The file column picks the subclass, so file-specific fields survive the round trip.
            if (file) {
                return mapper.readValue(json, ZangiMessageFile.class);
            }
            return mapper.readValue(json, ZangiMessage.class);
        } catch (IOException e) {
            Logger.error(TAG, "Unreadable message " + json, e);
            // Returning null lets queryMessages drop the row and lets setFlag skip the update.
            return null;
        }
    }

    private List<ZangiMessage> queryMessages(String selection, String[] args, String order, String limit) {
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        // Only the JSON and the file flag are read; the other columns serve only as filters.
        Cursor c = database().query("messages", new String[]{"json", "file"}, selection, args, null, null, order, limit);
        try {
            while (c.moveToNext()) {
                ZangiMessage message = fromJson(c.getString(0), c.getInt(1) == 1);
                if (message != null) {
                    result.add(message);
                }
            }
        } finally {
            c.close();
        }
        return result;
    }

    @Override
    public ZangiMessage getMessage(String msgId) {
        // A null id cannot match a row, so it returns null without querying.
        if (msgId == null) {
            return null;
        }
        List<ZangiMessage> messages = queryMessages("msg_id = ?", new String[]{msgId}, null, null);
        return messages.isEmpty() ? null : messages.get(0);
    }

    @Override
    public void addMessage(ZangiMessage message) {
        // CONFLICT_REPLACE keyed on msg_id means adding a message a second time overwrites the
        // stored one.
        database().insertWithOnConflict("messages", null, toValues(message), SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void updateMessage(ZangiMessage message) {
        // Touches only an existing row with this msg_id; if there is none, nothing is written.
        database().update("messages", toValues(message), "msg_id = ?", new String[]{message.getMsgId()});
    }

    @Override
    public void deleteMessage(String msgId) {
        database().delete("messages", "msg_id = ?", new String[]{msgId});
    }

    @Override
    public List<ZangiMessage> getMessages(String jid, int limit, int offset) {
        // The limit text is SQLite's "offset,count" form. With limit 20 and offset 40 it becomes
        // "40,20": skip the 40 newest, take the next 20, then reverse them so the page reads
        // oldest first. The jid is matched as given, so callers pass a full chat id.
        List<ZangiMessage> messages = queryMessages("chat = ?", new String[]{jid}, "time DESC", offset + "," + limit);
        Collections.reverse(messages);
        return messages;
    }

    @Override
    public List<ZangiMessage> getMessages(String jid) {
        // Unlike the paged overload, the argument goes through toJid and the whole chat comes back
        // oldest first.
        return queryMessages("chat = ?", new String[]{toJid(jid)}, "time", null);
    }

    @Override
    public List<ZangiMessage> getMediaMessages(String jid) {
        List<ZangiMessage> media = new ArrayList<ZangiMessage>();
        // SQL narrows the query to file messages; the image or video test runs in Java because the
        // message type exists only in the JSON.
        for (ZangiMessage message : queryMessages("chat = ? AND file = 1", new String[]{toJid(jid)}, "time", null)) {
            if (message.getMsgType() == ZangiMessage.MessageType.IMAGE || message.getMsgType() == ZangiMessage.MessageType.VIDEO) {
                media.add(message);
            }
        }
        return media;
    }

    @Override
    public List<ZangiMessage> getUnseenMessages(String jid) {
        // The jid is matched as given. Only incoming messages whose seen receipt has not yet been
        // delivered are returned, oldest first.
        return queryMessages("chat = ? AND incoming = 1 AND seen_delivered = 0", new String[]{jid}, "time", null);
    }

    // A file message counts once its upload has given it a remote path.
    @Override
    public List<ZangiMessage> getUndeliveredMessages(String user) {
        // Only outgoing messages from this sender whose status is still not sent or sent are
        // returned, oldest first.
        return queryMessages("sender = ? AND incoming = 0 AND status IN (?, ?) AND (file = 0 OR remote = 1)",
                new String[]{String.valueOf(user), String.valueOf(ZangiMessage.STATUS_NOT_SENT),
                        String.valueOf(ZangiMessage.STATUS_SENT)}, "time", null);
    }

    @Override
    public List<ZangiMessage> getAllMessages() {
        return queryMessages(null, null, "time", null);
    }

    @Override
    public ZangiMessage getLastMessage(String jid) {
        // A page of one at offset 0 gives the newest message of the chat.
        List<ZangiMessage> messages = getMessages(toJid(jid), 1, 0);
        return messages.isEmpty() ? null : messages.get(0);
    }

    // Sets a flag that the message has no setter for, through its JSON.
    private void setFlag(String msgId, String field) {
        ZangiMessage message = getMessage(msgId);
        if (message != null) {
            try {
                // The message is round-tripped through a JSON tree, so any field name can be set
                // to true; when the id is unknown, nothing happens.
                ObjectNode node = (ObjectNode) mapper.readTree(message.toJson());
                node.put(field, true);
                // Rebuilding with the same file flag keeps the subclass, and updateMessage
                // rewrites both the columns and the JSON.
                ZangiMessage updated = fromJson(node.toString(), message.isFileMessage());
                if (updated != null) {
                    updateMessage(updated);
                }
            } catch (IOException e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
    }

    // The peer has seen the user's message.
    @Override
    public void markSeen(String from, String msgId) {
        setFlag(msgId, "seen");
    }

    // The server took the user's seen receipt for this message and the ones before it.
    @Override
    public void markSeenDelivered(String jid, String msgId) {
        ZangiMessage seen = getMessage(msgId);
        if (seen == null) {
            return;
        }
        // The receipt covers earlier messages as well. If the seen message has time 100, unseen
        // incoming messages at 90 and 100 become seen-delivered and read, while one at 110 stays
        // as it is.
        for (ZangiMessage message : getUnseenMessages(seen.getChat())) {
            if (message.getTime() <= seen.getTime()) {
                message.setSeenDelivered(true);
                message.setUnread(false);
                updateMessage(message);
            }
        }
    }

    @Override
    public void saveLocationMessage(ZangiMessage message) {
        // An update only, so the location message must already be stored.
        updateMessage(message);
    }

    @Override
    public ChatSession getChatSession(String jidOrNumber) {
        if (jidOrNumber == null) {
            return null;
        }
        String jid = toJid(jidOrNumber);
        ZangiMessage last = getLastMessage(jid);
        // A chat with no stored messages yields no session.
        if (last == null) {
            return null;
        }
        ChatSession session = new ChatSession();
        session.setJid(jid);
        // The number is the part of the chat id before "@", for example "123" from "123" plus
        // JID_SUFFIX.
        session.setNumber(jid.substring(0, jid.indexOf('@')));
        session.setLastMessage(last);
        session.setUnreadCount(getUnreadCount(jid));
        // The contact is found by digits-only comparison in getNumberInfo, so it may be null.
        session.setContact(getNumberInfo(session.getNumber()));
        return session;
    }

    @Override
    public int getUnreadCount(String jid) {
        Cursor c = database().rawQuery("SELECT COUNT(*) FROM messages WHERE chat = ? AND incoming = 1 AND unread = 1",
                new String[]{jid});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Override
    public int getUnreadMessageCount() {
        Cursor c = database().rawQuery("SELECT COUNT(*) FROM messages WHERE incoming = 1 AND unread = 1", null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Override
    public List<ChatSession> getChatSessions() {
        List<ChatSession> sessions = new ArrayList<ChatSession>();
        // Each chat id appears once, ordered by its newest message first; chats whose session
        // comes back null are left out.
        Cursor c = database().rawQuery("SELECT chat FROM messages GROUP BY chat ORDER BY MAX(time) DESC", null);
        try {
            while (c.moveToNext()) {
                ChatSession session = getChatSession(c.getString(0));
                if (session != null) {
                    sessions.add(session);
                }
            }
        } finally {
            c.close();
        }
        return sessions;
    }

    @Override
    public void deleteConversation(String jid) {
        // The argument may be a bare number, since toJid turns it into the chat id.
        database().delete("messages", "chat = ?", new String[]{toJid(jid)});
    }

    @Override
    public void deleteAllConversations() {
        database().delete("messages", null, null);
    }

    @Override
    public void markChatRead(String jid) {
        // Each message is updated on its own so that both the unread column and its JSON change
        // together.
        for (ZangiMessage message : queryMessages("chat = ? AND incoming = 1 AND unread = 1", new String[]{toJid(jid)}, "time", null)) {
            message.setUnread(false);
            updateMessage(message);
        }
    }

    private static String digits(String number) {
        // Null gives an empty string, and everything but digits is removed: "+1 (555) 010" becomes
        // "1555010".
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    @Override
    public ZangiContact getNumberInfo(String number) {
        String wanted = digits(number);
        // A number with no digits matches nothing, so it returns before any contact is loaded.
        if (wanted.length() == 0) {
            return null;
        }
        // Every stored contact is parsed and scanned; the first match in ext_id order wins,
        // comparing digits of both the plain and the E.164 form.
        for (ZangiContact contact : getAllContacts()) {
            for (ZangiNumber n : contact.getNumbers()) {
                if (wanted.equals(digits(n.getNumber())) || wanted.equals(digits(n.getE164Number()))) {
                    return contact;
                }
            }
        }
        return null;
    }

    @Override
    public List<ZangiMessage> searchNumbers(String number, int limit, int offset) {
        // The digits form the chat id, so "+1 555" searches chat "1555" plus the suffix. Results
        // come newest first and, unlike getMessages, are not reversed.
        return queryMessages("chat = ?", new String[]{toJid(digits(number))}, "time DESC", offset + "," + limit);
    }

    // contacts

    private List<ZangiContact> queryContacts(String selection, String[] args) {
        List<ZangiContact> result = new ArrayList<ZangiContact>();
        // Ordered by ext_id, which gives getNumberInfo and getAllContacts a stable order.
        Cursor c = database().query("contacts", new String[]{"json"}, selection, args, null, null, "ext_id");
        try {
            while (c.moveToNext()) {
                try {
                    result.add(mapper.readValue(c.getString(0), ZangiContact.class));
                } catch (IOException e) {
                    // An unreadable contact is logged and left out of the list instead of failing
                    // the whole query.
                    Logger.error(TAG, e.getMessage(), e);
                }
            }
        } finally {
            c.close();
        }
        return result;
    }

    private static boolean usesApp(ZangiContact contact) {
        // A contact counts when it is flagged itself or when any one of its numbers is.
        if (contact.isZangi()) {
            return true;
        }
        for (ZangiNumber number : contact.getNumbers()) {
            if (number.isZangi()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<ZangiContact> getZangiContacts() {
        // The zangi column is worked out by usesApp when the contact is written, so it is only as
        // current as the last write.
        return queryContacts("zangi = 1", null);
    }

    @Override
    public Set<ZangiContact> getContactsByType(int type) {
        // Type 1 selects app users and any other value selects all contacts. The LinkedHashSet
        // keeps ext_id order and drops contacts that compare equal.
        return new LinkedHashSet<ZangiContact>(type == 1 ? getZangiContacts() : getAllContacts());
    }

    @Override
    public ZangiContact getContactByExtId(Long extId) {
        // Null cannot match a row, so it returns null without querying.
        if (extId == null) {
            return null;
        }
        List<ZangiContact> contacts = queryContacts("ext_id = ?", new String[]{String.valueOf(extId)});
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    @Override
    public ZangiContact getContactById(Long id) {
        if (id == null) {
            return null;
        }
        List<ZangiContact> contacts = queryContacts("id = ?", new String[]{String.valueOf(id)});
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    private void writeContact(ZangiContact contact) {
        ContentValues values = new ContentValues();
        values.put("ext_id", contact.getExtId());
        values.put("id", contact.getId());
        // Stores the result of usesApp so getZangiContacts can filter in SQL.
        values.put("zangi", usesApp(contact) ? 1 : 0);
        values.put("status", contact.getStatus());
        try {
            values.put("json", mapper.writeValueAsString(contact));
        } catch (IOException e) {
            // A serialisation failure surfaces as an unchecked exception; inside saveContacts it
            // ends the transaction without marking it successful.
            throw new IllegalStateException(e);
        }
        // Replaces any row that has the same ext_id.
        database().insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void notifyContactsChanged(boolean notify) {
        if (notify) {
            // Sent only when the caller asks for it, so bulk writers can notify once.
            ZangiApplication.getContext().sendBroadcast(new android.content.Intent("com.zalrebex.wizzy.updateContactListUI"));
        }
    }

    @Override
    public void saveContact(ZangiContact contact, boolean notify) {
        writeContact(contact);
        notifyContactsChanged(notify);
    }

    @Override
    public void saveContacts(List<ZangiContact> contacts, boolean notify) {
        SQLiteDatabase database = database();
        // All writes share one transaction. If any write throws, endTransaction runs without
        // setTransactionSuccessful and none of the writes are kept. The broadcast at the end is
        // skipped because the exception leaves the method first.
        database.beginTransaction();
        try {
            for (ZangiContact contact : contacts) {
                writeContact(contact);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        notifyContactsChanged(notify);
    }

    @Override
    public void storeContact(ZangiContact contact) {
        // Status 1 marks the contact for syncing; isSyncRequired counts rows with this status.
        contact.setStatus(1);
        writeContact(contact);
    }

    @Override
    public void updateContact(ZangiContact contact, boolean notify) {
        // Same as saveContact: the row is replaced by ext_id.
        saveContact(contact, notify);
    }

    @Override
    public void deleteAllContacts() {
        database().delete("contacts", null, null);
    }

    @Override
    public void deleteContactByExtId(Long extId) {
        database().delete("contacts", "ext_id = ?", new String[]{String.valueOf(extId)});
    }

    @Override
    public List<ZangiContact> getAllContacts() {
        return queryContacts(null, null);
    }

    @Override
    public SortedSet<ZangiFavoriteNumber> getFavoriteNumbers() {
        // The TreeSet orders and deduplicates by ZangiFavoriteNumber's natural ordering, so that
        // class must be Comparable.
        SortedSet<ZangiFavoriteNumber> favorites = new TreeSet<ZangiFavoriteNumber>();
        for (ZangiContact contact : getAllContacts()) {
            for (ZangiNumber number : contact.getNumbers()) {
                if (number.isFavorite()) {
                    favorites.add(new ZangiFavoriteNumber(contact.getExtId(), contact.getName(), number.getNumber()));
                }
            }
        }
        return favorites;
    }

    @Override
    public boolean isSyncRequired() {
        // True when at least one contact still carries status 1, as set by storeContact.
        Cursor c = database().rawQuery("SELECT COUNT(*) FROM contacts WHERE status = ?", new String[]{"1"});
        try {
            return c.moveToFirst() && c.getInt(0) > 0;
        } finally {
            c.close();
        }
    }

}
