/*
 * Checks ZangiMessage's JSON form. A fully filled video message is written with toJson and read
 * back twice, once by the JSON constructor and once by a plain Jackson ObjectMapper, and
 * assertSameMessage compares every field of each result. The second test parses server-style JSON
 * that includes an unknown field, then checks the short confirmation JSON.
 */
package com.zalrebex.zangi.core.model.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

public class ZangiMessageJsonTest {

    private static ZangiMessage videoMessage() {
        ZangiMessage msg = new ZangiMessage();
        msg.setMsgId("msgId1700000000000");
        msg.setFrom("37411111111@msg.chat.example");
        msg.setTo("37422222222@msg.chat.example");
        msg.setChat("37422222222@msg.chat.example");
        // Escaped quotes and a non-ASCII letter check that string escaping and encoding survive
        // the round trip.
        msg.setMsg("caption \"quoted\" \u00e9");
        msg.setMsgInfo("aGVsbG8=");
        // The assertions expect integer 2 to come back as MessageType.VIDEO, which also makes
        // isFileMessage true.
        msg.setMsgTypeByInt(2);
        msg.setTime(1700000000000L);
        msg.setGroup(true);
        msg.setStatus(ZangiMessage.STATUS_SERVER_DELIVERED);
        msg.setFileSize(12345L);
        msg.setFileRemotePath("37411111111/msgId1700000000000");
        msg.setShowDate(true);
        return msg;
    }

    private static void assertSameMessage(ZangiMessage back) {
        assertEquals("msgId1700000000000", back.getMsgId());
        assertEquals("37411111111@msg.chat.example", back.getFrom());
        assertEquals("37422222222@msg.chat.example", back.getTo());
        assertEquals("37422222222@msg.chat.example", back.getChat());
        assertEquals("caption \"quoted\" \u00e9", back.getMsg());
        assertEquals("aGVsbG8=", back.getMsgInfo());
        assertEquals(ZangiMessage.MessageType.VIDEO, back.getMsgType());
        // getTime returns a Long object; unboxing it keeps the call on assertEquals(long, long).
        assertEquals(1700000000000L, back.getTime().longValue());
        assertTrue(back.isGroup());
        assertTrue(back.isFileMessage());
        assertEquals(ZangiMessage.STATUS_SERVER_DELIVERED, back.getMsgStatus());
        assertEquals(12345L, back.getFileSize());
        assertEquals("37411111111/msgId1700000000000", back.getFileRemotePath());
        assertFalse("view state stays out of the JSON", back.isShowDate());
    }

    @Test
    public void jsonRoundTripKeepsTheFields() throws Exception {
        String json = videoMessage().toJson();
        assertSameMessage(new ZangiMessage(json));
        // The messaging service reads incoming messages with its own mapper.
        assertSameMessage(new ObjectMapper().readValue(json, new TypeReference<ZangiMessage>() {
        }));
    }

    @Test
    public void serverFieldsAndConfirmation() throws Exception {
        // The unknown field must not make parsing fail, while msgStatus and zangi must land in
        // getMsgStatus and isZangi.
        ZangiMessage ack = new ZangiMessage("{\"msgId\":\"m1\",\"msgStatus\":1,\"zangi\":true,\"block\":false,\"unknown\":3}");
        assertEquals("m1", ack.getMsgId());
        assertEquals(1, ack.getMsgStatus());
        assertTrue(ack.isZangi());

        ZangiMessage receipt = new ZangiMessage();
        receipt.setMsgId("m1");
        receipt.setFrom("374@msg.chat.example");
        receipt.setMsgType("FAKE");
        // Comparing whole strings requires exactly msgId, from and msgType, in that order, with no
        // other fields.
        assertEquals("{\"msgId\":\"m1\",\"from\":\"374@msg.chat.example\",\"msgType\":\"FAKE\"}", receipt.toConfirmJson());
    }
}
