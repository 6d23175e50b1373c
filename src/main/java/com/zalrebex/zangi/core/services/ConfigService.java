/*
 * Declares the chat messaging operations as an interface only. Messages are ZangiMessage, file
 * messages are ZangiMessageFile, and the open conversation is a ChatSession. The current chat is
 * kept both as a session and as a bare jid, each with its own setter and getter.
 */
package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.connection.BaseService;
import com.zalrebex.zangi.core.model.sms.ChatSession;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.util.ArrayList;

/**
 * Chat messaging: creating, storing and sending messages and files, seen and typing receipts,
 * and the online status of the user and of the current chat.
 */
public interface ConfigService extends BaseService {
    int sendMessage(ZangiMessage msg);

    void saveOutgoingMessage(ZangiMessage msg);

    void setCurrentChat(ChatSession chatSession);

    ChatSession getCurrentChat();

    String getCurrentJid();

    void setCurrentJid(String jid);

    ZangiMessage createTextMessage(String to, String body, boolean isGroup);

    ZangiMessage createMessageWithInfo(String to, String msgInfo, boolean isGroup, String msg);

    ZangiMessage createMessageForCurrentChat(String msgInfo, boolean isGroup, String msg);

    ZangiMessage createStickerMessage(String to, String info, boolean isGroup);

    void requestCurrentUserStatus();

    /**
     * Takes the same ArrayList<String> of jids that InstMessageRequestStatuses wraps.
     */
    void requestUsersStatus(ArrayList<String> usersJid);

    void sendTyping(boolean typing);

    void downloadFile(ZangiMessageFile messageFile);

    void uploadFile(ZangiMessageFile messageFile);

    void setChatVisible(boolean chatVisible);

    void cancelTransfersFor(String msgId);

    void sendAudioFile(ZangiMessageFile messageFile);

    void sendFile(ZangiMessageFile messageFile);

    void sendOwnOnlineStatus();

    void markChatSeen(String jidSeen, boolean checkVisible, boolean onlyLast);
}
