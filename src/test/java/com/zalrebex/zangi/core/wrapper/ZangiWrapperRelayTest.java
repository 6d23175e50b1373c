/*
 * Sends one chat message from one registered number to another through ZangiWrapper and the
 * StandInServer relay, then checks that the recipient gets it as a text-message event. Both
 * numbers are signed up with plain form POSTs to the server's HTTP endpoints. The login identity
 * is switched by rewriting two default shared preferences, first to the sender and later to the
 * recipient. Events reach the wrapper's callback from other threads, so they are collected in a
 * thread-safe list and polled until a 10 second deadline that both waits share.
 */
package com.zalrebex.zangi.core.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceManager;

import com.zalrebex.standin.server.StandInServer;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEventType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The native core stand-in carries a chat message through the stand-in server's relay. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZangiApplication.class)
public class ZangiWrapperRelayTest {
    /**
     * Default shared preference keys under which logIn writes the identity.
     */
    private static final String USERNAME_KEY = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    private static final String PASSWORD_KEY = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b";
    private final StandInServer server = new StandInServer();
    private final HttpClient http = HttpClient.newHttpClient();
    private String base;

    @Before
    public void start() throws Exception {
        base = "http://127.0.0.1:" + server.start(0);
        // The server address is published through wizzy.server before the wrapper starts; stop
        // clears the property again.
        System.setProperty("wizzy.server", base);
    }

    @After
    public void stop() throws Exception {
        // Logged out first, so the core's connection ends before the server goes away.
        logIn("", "");
        Thread.sleep(1000);
        System.clearProperty("wizzy.server");
        server.stop();
    }

    private void registerAndVerify(String number, String password) throws Exception {
        // Registers, requests a code, then verifies with the PIN the server recorded for the
        // number; signup is complete only after all three steps in this order.
        post("/appServices/wz/register", "username=" + number + "&password=" + password + "&version=3.6.3");
        post("/appServices/wz/getverify", "username=" + number + "&language=en");
        post("/appServices/wz/setverify", "username=" + number + "&password=" + password + "&verifycode=" + server.getPin(number));
    }

    /**
     * Posts the form with the urlencoded content type and waits for the reply, whose body is not
     * used.
     */
    private void post(String path, String form) throws Exception {
        http.send(HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(form))
                .header("Content-Type", "application/x-www-form-urlencoded").build(), HttpResponse.BodyHandlers.ofString());
    }

    private void logIn(String number, String password) {
        // commit writes synchronously, so the new identity is already stored when the next step
        // runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(USERNAME_KEY, number).putString(PASSWORD_KEY, password).commit();
    }

    @Test
    public void sentMessageReachesTheRecipientAsTextMessageEvent() throws Exception {
        registerAndVerify("37477200001", "a");
        registerAndVerify("37477200002", "b");
        List<MessageEvent> events = new CopyOnWriteArrayList<>();
        // The callback is set before init, so no event from the start of the session can be
        // missed.
        ZangiWrapper.setMsgCallBack(events::add);
        logIn("37477200001", "a");
        // init is given the app's data directory, the parent of getFilesDir.
        ZangiWrapper.init(RuntimeEnvironment.getApplication().getFilesDir().getParent());
        // The payload carries the message id, the sender and recipient addresses and the text;
        // msgId and msg are read back on the recipient's side.
        byte[] message = "{\"msgId\":\"msgId77\",\"from\":\"37477200001@msg.chat.example\",\"to\":\"37477200002@msg.chat.example\",\"msg\":\"hello\"}"
                .getBytes(StandardCharsets.UTF_8);
        long deadline = System.currentTimeMillis() + 10000;
        // A negative return means the send did not go through, so it is retried every 50 ms until
        // it succeeds or the deadline passes.
        while (ZangiWrapper.sendMessage(message) < 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }

        // Switching the stored identity to the recipient lets the same core receive the relayed
        // message as that user.
        logIn("37477200002", "b");
        MessageEvent received = null;
        // The deadline set before sending also bounds this wait, so both waits together take at
        // most about ten seconds.
        while (received == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            for (MessageEvent event : events) {
                // Only text-message events count and all other events are ignored; if several
                // match, the last one in the list is kept.
                if (event.getEventType() == RtmpEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE) {
                    received = event;
                }
            }
        }

        assertNotNull("no 301 event for the recipient", received);
        JSONObject json = new JSONObject(received.getMessage());
        assertEquals("msgId77", json.getString("msgId"));
        assertEquals("hello", json.getString("msg"));
    }
}
