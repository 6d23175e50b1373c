package com.zalrebex.zangi.core.model.sms;

import com.zalrebex.zangi.core.model.contact.ZangiContact;

/**
 * One conversation: the peer's chat jid and number, the contact behind it when there is one, and
 * the list state (last message, unread count). A session made from a number alone takes the jid
 * "<number without +>@msg.chat.example".
 */
public class ChatSession {

    private static final String JID_SUFFIX = "@msg.chat.example";

    private String jid;
    private String number;
    private String name;
    private String displayName;
    private String text;
    private ZangiContact contact;
    private Long extId;
    private boolean group;
    private boolean read;
    private boolean active;
    private boolean started;
    private boolean empty;
    private boolean systemChat;
    private int unreadCount;
    private ZangiMessage lastMessage;
    private ChatSettings chatInfo;

    public ChatSession() {
    }

    public String getJid() {
        if (jid == null && number != null) {
            return (number.startsWith("+") ? number.substring(1) : number) + JID_SUFFIX;
        }
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The shown name: the one set, else the contact's name, else the sender name, else the number. */
    public String getDisplayName() {
        if (displayName != null) {
            return displayName;
        }
        if (contact != null && contact.getName() != null) {
            return contact.getName();
        }
        return name != null ? name : number;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setContact(ZangiContact contact) {
        this.contact = contact;
    }

    /** The chat with a contact reached under the given number. */
    public void setContact(ZangiContact contact, String number) {
        this.contact = contact;
        this.number = number;
    }

    public void setExtId(Long extId) {
        this.extId = extId;
    }

    /** The phone contact id of the peer, 0 when the peer is no contact. */
    public long getContactId() {
        return extId != null ? extId : 0L;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    /** A conversation still without a peer (the "new message" screen). */
    public boolean isNewConversation() {
        return jid == null && number == null;
    }

    /** A conversation with a peer to send to. */
    public boolean isValid() {
        return getJid() != null;
    }

    public boolean isSystemChat() {
        return systemChat;
    }

    public void setSystemChat(boolean systemChat) {
        this.systemChat = systemChat;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public ZangiMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ZangiMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public ChatSettings getChatInfo() {
        return chatInfo;
    }
}
