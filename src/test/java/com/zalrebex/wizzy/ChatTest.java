package com.zalrebex.wizzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TabHost;

import com.zalrebex.wizzy.screens.HomeTabsFragment;
import com.zalrebex.wizzy.screens.sms.ConversationFragment;
import com.zalrebex.wizzy.screens.sms.ConversationListFragment;
import com.zalrebex.wizzy.screens.verify.RegistrationScreen;
import com.zalrebex.wizzy.screens.verify.SignInScreen;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.MessageStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.CookieManager;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The chat jobs from the app's start, signed in, against the stand-in server's relay; the test plays the
 * second user through the relay as another phone would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class ChatTest {
    private static final String DOMAIN = "@msg.chat.example";
    private AppDriver app;
    private String me;
    private String peer;
    private final HttpClient peerHttp = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @Before
    public void signIn() throws Exception {
        app = new AppDriver();
        app.launch();
        app.waitForScreen(RegistrationScreen.class);
        app.waitFor("country code", () -> app.text(R.id.code_place_holder).startsWith("(+"));
        String label = app.text(R.id.code_place_holder);
        String code = label.substring(2, label.indexOf(')'));
        me = code + "771000021";
        peer = code + "771000022";
        app.existingUser(me, "secret21");
        app.existingUser(peer, "secret22");
        app.post(peerHttp, "/relay/login", "username=" + peer + "&password=secret22");
        app.type(R.id.number_place_holder, "771000021");
        app.click(R.id.button_continue);
        app.waitForScreen(SignInScreen.class);
        app.type(R.id.pin_code, "secret21");
        app.click(R.id.button_enter_zangi);
        app.waitForScreen(HomeTabsFragment.class);
    }

    @After
    public void stop() {
        app.stop();
    }

    private MessageStore store() {
        return NotificationEngine.getInstance2().getRegistrationService();
    }

    /** The peer's relay request, as the core on the peer's phone makes it. */
    private String peerSend(String op, String json) throws Exception {
        return app.post(peerHttp, "/relay/send", "username=" + peer + "&op=" + op + "&json="
                + URLEncoder.encode(json, StandardCharsets.UTF_8) + "&typing=" + ("composing".equals(op)));
    }

    private String peerEvents() throws Exception {
        return app.post(peerHttp, "/relay/events", "username=" + peer + "&after=0");
    }

    /** A text from the peer to this phone, through the relay. */
    private ZangiMessage peerSendsText(String text) throws Exception {
        ZangiMessage message = new ZangiMessage();
        message.setFrom(peer + DOMAIN);
        message.setTo(me + DOMAIN);
        message.setMsg(text);
        message.setMsgTypeByInt(0);
        message.setTime(System.currentTimeMillis());
        message.setMsgId("msgId" + System.nanoTime());
        peerSend("message", message.toJson());
        return message;
    }

    /** Opens the chat tab and from it a new chat with the typed number. */
    private ConversationFragment openNewChat(String localNumber) {
        TabHost tabs = app.view(R.id.tabhost);
        tabs.setCurrentTab(0);
        app.settle(100);
        app.waitForScreen(ConversationListFragment.class);
        app.click(R.id.float_action_button);
        ConversationFragment chat = app.waitForScreen(ConversationFragment.class);
        app.type(R.id.sms_number, localNumber);
        app.view(R.id.messageInput).requestFocus();
        app.settle(200);
        return chat;
    }

    private ZangiMessage lastMessage(String jid) {
        List<ZangiMessage> messages = store().getMessages(jid, 1, 0);
        return messages.isEmpty() ? null : messages.get(0);
    }

    @Test
    public void sentTextGoesSentServerReceivedDeliveredSeen() throws Exception {
        openNewChat(peer.substring(peer.length() - 9));
        app.type(R.id.messageInput, "hello peer");
        app.click(R.id.sendButton);
        String jid = peer + DOMAIN;
        app.waitFor("message stored", () -> lastMessage(jid) != null);
        ZangiMessage sent = lastMessage(jid);
        assertEquals("hello peer", sent.getMsg());
        app.waitFor("server received", () -> store().getMessage(sent.getMsgId()).getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED);

        app.waitFor("peer got it", () -> { try { return peerEvents().contains(sent.getMsgId()); } catch (Exception e) { throw new AssertionError(e); } });
        peerSend("delivery", "{\"msgId\":\"" + sent.getMsgId() + "\",\"from\":\"" + me + DOMAIN + "\"}");
        app.waitFor("delivered", () -> store().getMessage(sent.getMsgId()).getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED);

        peerSend("seen", "{\"msgId\":\"" + sent.getMsgId() + "\",\"from\":\"" + me + DOMAIN + "\"}");
        app.waitFor("seen", () -> store().getMessage(sent.getMsgId()).isSeen());
    }

    @Test
    public void emptyTextIsNotSent() throws Exception {
        openNewChat(peer.substring(peer.length() - 9));
        app.type(R.id.messageInput, "   ");
        app.click(R.id.sendButton);
        app.settle(300);
        assertNull(lastMessage(peer + DOMAIN));
    }
}
