/*
 * Models one chat message and converts it to and from JSON with one shared Jackson mapper that
 * binds the fields directly, ignoring getters and setters. The single-string constructor fills a
 * fresh instance from JSON. toJson writes every non-transient field, while toConfirmJson writes
 * only the three fields of a receipt. The type is an enum whose ordinal is the stored type number,
 * and getMsgStrictType derives the list row kind from that number and the direction.
 */
package com.zalrebex.zangi.core.model.sms;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A chat message. Its JSON form (toJson) holds the fields below under their own names; the
 * view-only state (date header, group start, rendered text) is transient and stays out of it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ZangiMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These are the send states msgStatus takes, numbered from -2 (compressing) up to 3 (delivered
     * to the user); a message starts at STATUS_NOT_SENT.
     */
    public static final int STATUS_COMPRESS = -2;
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_NOT_SENT = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_SERVER_DELIVERED = 2;
    public static final int STATUS_USER_DELIVERED = 3;

    /** Declared in the order of the type numbers used on the wire and in the store (0 text ... 5 sticker). */
    public enum MessageType {
        /**
         * The ordinals are the stored numbers, so a new constant must go at the end and none may
         * be reordered, or stored types read back as other types; FAKE is 6.
         */
        TEXT, IMAGE, VIDEO, LOCATION, VOICE, STICKER, FAKE
    }

    /**
     * Shared by every instance; unknown JSON names are skipped here as well as by the class
     * annotation.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private String msgId;
    private String from;
    private String to;
    private String chat;
    /**
     * Starts empty rather than null and has no setter, so only JSON reading fills it, because
     * fields are bound directly.
     */
    private String aliasJid = "";
    private String msg;
    private String msgInfo;
    private MessageType msgType = MessageType.TEXT;
    /**
     * Null until set or read from JSON.
     */
    private Long time;
    private boolean incoming;
    private boolean group;
    private boolean unread;
    private boolean delivered;
    private boolean seen;
    private boolean seenDelivered;
    private boolean block;
    private boolean zangi;
    private int msgStatus = STATUS_NOT_SENT;
    private String extra;
    private long fileSize;
    private String fileRemotePath;
    private String filePath;
    private String fileDescription;
    private int fileDuration;

    /**
     * View state only: transient keeps it out of both JSON and Java serialization, so it is false
     * or null after either round trip.
     */
    private transient boolean showDate;
    private transient boolean firstInGroup;
    private transient CharSequence mSpannedHtml;

    public ZangiMessage() {
    }

    /** Reads the fields out of a JSON message, skipping names it does not know. */
    public ZangiMessage(String json) {
        try {
            // Writes the JSON values into this new instance through its fields, so setters such as
            // setMsgType are not called, and defaults stay for any name the JSON leaves out.
            MAPPER.readerForUpdating(this).readValue(json);
        } catch (IOException e) {
            // Jackson parse errors are IOExceptions; they reach callers as an unchecked error that
            // carries the input text.
            throw new IllegalArgumentException("Not a message: " + json, e);
        }
    }

    public String toJson() {
        try {
            // Writes every non-transient field under its field name, null values included.
            return MAPPER.writeValueAsString(this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The delivery receipt: the message id, its sender and its type. */
    public String toConfirmJson() {
        // A LinkedHashMap keeps the keys in this order in the output; msgType is written as the
        // enum name, for example "IMAGE".
        Map<String, Object> confirm = new LinkedHashMap<String, Object>();
        confirm.put("msgId", msgId);
        confirm.put("from", from);
        confirm.put("msgType", msgType);
        try {
            return MAPPER.writeValueAsString(confirm);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public String getAliasJid() {
        return aliasJid;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

    public MessageType getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        // Takes the enum name, for example "VIDEO"; any other text throws
        // IllegalArgumentException.
        this.msgType = MessageType.valueOf(msgType);
    }

    public int getMsgTypeOrdinal() {
        return msgType.ordinal();
    }

    public void setMsgTypeByInt(int type) {
        // type must be 0 to 6; a larger or negative number throws ArrayIndexOutOfBoundsException.
        this.msgType = MessageType.values()[type];
    }

    /**
     * The list row kind: type number * 2, plus 1 for an outgoing message. With rowType false it is
     * offset by 100, the form the adapter's holders are switched on.
     */
    public int getMsgStrictType(boolean rowType) {
        // For example, an outgoing IMAGE gives 1 * 2 + 1 = 3, or 103 with rowType false; an
        // incoming VOICE gives 4 * 2 + 0 = 8.
        int type = msgType.ordinal() * 2 + (incoming ? 0 : 1);
        return rowType ? type : type + 100;
    }

    public boolean isFileMessage() {
        // LOCATION and STICKER messages do not count as file messages.
        return msgType == MessageType.IMAGE || msgType == MessageType.VIDEO || msgType == MessageType.VOICE;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isSeen() {
        return seen;
    }

    public boolean isSeenDelivered() {
        return seenDelivered;
    }

    public void setSeenDelivered(boolean seenDelivered) {
        this.seenDelivered = seenDelivered;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isZangi() {
        return zangi;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    /**
     * Sets msgStatus, the value getMsgStatus returns.
     */
    public void setStatus(int status) {
        this.msgStatus = status;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileRemotePath() {
        return fileRemotePath;
    }

    public void setFileRemotePath(String fileRemotePath) {
        this.fileRemotePath = fileRemotePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public int getFileDuration() {
        return fileDuration;
    }

    public void setFileDuration(int fileDuration) {
        this.fileDuration = fileDuration;
    }

    public boolean isShowDate() {
        return showDate;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public boolean isFirstInGroup() {
        return firstInGroup;
    }

    public void setFirstInGroup(boolean firstInGroup) {
        this.firstInGroup = firstInGroup;
    }

    /**
     * Stores the rendered text; it has no getter here and is never written to JSON.
     */
    public void setmSpannedHtml(CharSequence spannedHtml) {
        this.mSpannedHtml = spannedHtml;
    }
}
