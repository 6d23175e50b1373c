package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.connection.BaseService;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.sms.ChatSession;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * The local store: chat settings, messages and the conversations they make up, the stored
 * copies of the user's contacts with their app flags.
 */
public interface MessageStore extends BaseService {
    boolean getBooleanSetting(String key, boolean defaultValue);

    String getSetting(String key, String defaultValue);

    void putSetting(String key, String value);

    // Chat settings are also read and written under these names; booleans are kept as text.

    default void putString(String key, String value) {
        putSetting(key, value);
    }

    default boolean getBoolean(String key, boolean defaultValue) {
        return getBooleanSetting(key, defaultValue);
    }

    ZangiMessage getMessage(String msgId);

    /**
     * Adds the message, or replaces a stored one with the same id.
     */
    void addMessage(ZangiMessage message);

    void updateMessage(ZangiMessage message);

    void deleteMessage(String msgId);

    /**
     * The newest messages of a chat, oldest first: limit rows after skipping offset newer ones.
     */
    List<ZangiMessage> getMessages(String jid, int limit, int offset);

    /**
     * Every message of a chat, oldest first.
     */
    List<ZangiMessage> getMessages(String jid);

    /**
     * The photos and videos of a chat, oldest first.
     */
    List<ZangiMessage> getMediaMessages(String jid);

    /**
     * Incoming messages of a chat the user has not seen yet, oldest first.
     */
    List<ZangiMessage> getUnseenMessages(String jid);

    /**
     * Messages sent by the user that the server has not yet confirmed, oldest first.
     */
    List<ZangiMessage> getUndeliveredMessages(String user);

    List<ZangiMessage> getAllMessages();

    ZangiMessage getLastMessage(String jid);

    void markSeen(String from, String msgId);

    void markSeenDelivered(String jid, String msgId);

    void saveLocationMessage(ZangiMessage message);

    /**
     * The conversation with a chat jid or number, null when it has no message.
     */
    ChatSession getChatSession(String jidOrNumber);

    int getUnreadCount(String jid);

    /**
     * Unread incoming messages over all chats.
     */
    int getUnreadMessageCount();

    /**
     * Every conversation, the one with the newest message first.
     */
    List<ChatSession> getChatSessions();

    void deleteConversation(String jid);

    void deleteAllConversations();

    /**
     * The user has read the chat's incoming messages.
     */
    void markChatRead(String jid);

    /**
     * The stored contact with this number, or null.
     */
    ZangiContact getNumberInfo(String number);

    /**
     * Messages of the chat with this number, newest first.
     */
    List<ZangiMessage> searchNumbers(String number, int limit, int offset);

    List<ZangiContact> getZangiContacts();

    /**
     * Type 1 gives the contacts that use the app, any other type all of them.
     */
    Set<ZangiContact> getContactsByType(int type);

    ZangiContact getContactByExtId(Long extId);

    ZangiContact getContactById(Long id);

    void saveContact(ZangiContact contact, boolean notify);

    void saveContacts(List<ZangiContact> contacts, boolean notify);

    /**
     * Saves the contact as it is, marked to be sent to the server again.
     */
    void storeContact(ZangiContact contact);

    void updateContact(ZangiContact contact, boolean notify);

    void deleteAllContacts();

    void deleteContactByExtId(Long extId);

    List<ZangiContact> getAllContacts();

    SortedSet<ZangiFavoriteNumber> getFavoriteNumbers();

    /**
     * True while some stored contact still waits to be sent to the server.
     */
    boolean isSyncRequired();

    // The settings and look-ups under the other names the screens use.
    default String getString(String key, String defaultValue) { return getSetting(key, defaultValue); }
    default String readString(String key, String defaultValue) { return getSetting(key, defaultValue); }
    default String loadString(String key, String defaultValue) { return getSetting(key, defaultValue); }
    default void writeString(String key, String value) { putSetting(key, value); }
    default void saveString(String key, String value) { putSetting(key, value); }
    default void setValue(String key, String value) { putSetting(key, value); }
    default String getValue(String key, String defaultValue) { return getSetting(key, defaultValue); }
    default void putValue(String key, String value) { putSetting(key, value); }
    default long getLong(String key, long defaultValue) { return Long.parseLong(getSetting(key, String.valueOf(defaultValue))); }
    default long readLong(String key, long defaultValue) { return getLong(key, defaultValue); }
    default ChatSession findChat(String jid) { return getChatSession(jid); }
    default ZangiContact getContactByNumber(String number) { return getNumberInfo(number); }

}
