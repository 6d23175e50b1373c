/*
 * Maps numeric message and group event codes to named constants and back. The static block fills
 * VALUE_MAP from every constant once when the enum loads, and fromCode looks codes up there.
 */
package com.zalrebex.zangi.core;

import java.util.HashMap;
import java.util.Map;

public enum MessageType {
    ZLMessage_UNKNOWN(0),
    ZLMessage_REQUEST(1),
    ZLMessage_RECIVED(2),
    ZLMessage_COMPOSING(3),
    ZLMessage_PAUSED(4),
    ZLUser_ONLINESTATUS(5),
    ZLUser_VISIBLESTATUS(6),
    ZLChatGroup_CREATE(7),
    ZLChatGroup_JOIN(8),
    ZLChatGroup_INVITE(9),
    ZLChatGroup_DESTROY(10),
    ZLChatGroup_LEAVE(11),
    ZLChatGroup_REVOKE(12),
    ZLChatGroup_INFO(13),
    ZLChatGroup_MEMBER_JOIN(14),
    ZLChatGroup_MEMBER_LEAVE(15),
    ZLChatGroup_CHANGENAME(16),
    ZLMessage_SEEN(19),
    ZLMessage_SWITCH_TO_AUDIO(20),
    ZLMessage_DECLINE_AUDIO(21),
    ZLMessage_AUDIO_ACCEPT(22),
    ZLUsers_ONLINESTATUS(27),
    ZLUser_SHOWJOINPUSH(999998);

    private final int code;

    private static final Map<Integer, MessageType> VALUE_MAP = new HashMap<Integer, MessageType>();

    static {
        for (MessageType event : values()) {
            VALUE_MAP.put(event.getCode(), event);
        }
    }

    MessageType(int code) {
        this.code = code;
    }

    /**
     * Returns null for codes with no constant, such as 17, 18 or 23. The map holds one entry per
     * code, so if two constants shared a code, only the later one would be found.
     */
    public static MessageType fromCode(int code) {
        return VALUE_MAP.get(code);
    }

    public int getCode() {
        return code;
    }
}
