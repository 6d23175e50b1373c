/*
 * Runs StandInServer on a local port and talks to it over HTTP, checking the answers the app's
 * jobs depend on: a wrong PIN, a bad login, a refused sticker buy and relay delivery with
 * receipts. Each test gets a new server from the field initializer, which start() starts and
 * stop() stops. All requests go through one HttpClient, whose CookieManager sends cookies from one
 * answer back with the next request.
 */
package com.zalrebex.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of the stand-in server that the app's jobs rest on. */
public class StandInServerTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final StandInServer server = new StandInServer();
    /**
     * The cookie store lets later requests that name no user, such as the sticker calls, go out
     * with the cookies that earlier answers set.
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private String base;

    @Before
    public void start() throws Exception {
        // start(0) returns the port that the base URL is built on.
        base = "http://127.0.0.1:" + server.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private JsonNode post(String path, String body) throws Exception {
        // The content type is picked from the body's first character. A body starting with "{"
        // goes as JSON, and anything else, including the empty string, goes as a form.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded").build();
        return JSON.readTree(http.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    private JsonNode events(String user) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/relay/events?username=" + user + "&after=0")).build();
        // Only the answer's "body" field is returned, and the tests index it as an array of
        // events.
        return JSON.readTree(http.send(request, HttpResponse.BodyHandlers.ofString()).body()).get("body");
    }

    private void registerAndVerify(String number, String password) throws Exception {
        post("/appServices/wz/register", "username=" + number + "&password=" + password + "&version=3.6.3");
        post("/appServices/wz/getverify", "username=" + number + "&language=en");
        // The PIN is read from the server object itself, not from any answer.
        post("/appServices/wz/setverify", "username=" + number + "&password=" + password + "&verifycode=" + server.getPin(number));
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        post("/appServices/wz/register", "username=37477100001&password=secret&version=3.6.3");
        assertEquals("SUCCESS", post("/appServices/wz/getverify", "username=37477100001&language=en").get("status").asText());
        // The wrong PIN is the right one plus one, wrapped to four digits: "0999" gives "1000" and
        // "9999" gives "0000", so it differs from any four-digit PIN.
        String wrong = String.format("%04d", (Integer.parseInt(server.getPin("37477100001")) + 1) % 10000);

        JsonNode refused = post("/appServices/wz/setverify", "username=37477100001&password=secret&verifycode=" + wrong);

        assertEquals("FAILED", refused.get("status").asText());
        assertEquals("Pin code is not valid", refused.get("message").asText());
        // After a refused PIN, the number's registration status still reads "DUMMY".
        assertEquals("DUMMY", post("/appServices/v2/regstatus", "number=37477100001").get("body").asText());
    }

    @Test
    public void unknownUserOrWrongPasswordIsRefused() throws Exception {
        registerAndVerify("37477100002", "secret");

        assertEquals("FAILED", post("/relay/login", "{\"username\":\"37477100999\",\"password\":\"secret\"}").get("status").asText());
        assertEquals("FAILED", post("/relay/login", "{\"username\":\"37477100002\",\"password\":\"wrong\"}").get("status").asText());
        // A register call with a known number and a wrong password is answered as a failed
        // sign-in.
        JsonNode login = post("/appServices/wz/register", "username=37477100002&password=wrong&version=3.6.3");
        assertEquals("FAILED", login.get("status").asText());
        assertEquals("Invalid ID or password.", login.get("message").asText());
    }

    @Test
    public void stickerBuyIsRefusedWhenBalanceIsTooLow() throws Exception {
        registerAndVerify("4915100003", "secret");

        JsonNode buy = post("/appServices/v2/buystickerpackage", "stickerPackageId=2002");

        assertEquals("SUCCESS", buy.get("status").asText());
        // The request itself succeeds, and the refusal is the false body. The sticker list stays
        // empty and the balance stays at zero.
        assertFalse(buy.get("body").asBoolean());
        assertEquals(0, post("/appServices/v2/getmystickers", "").get("body").size());
        assertEquals(0.0, post("/appServices/native/getuserbalance", "{\"_user\":\"4915100003\"}").get("body").get("balance").asDouble(), 0.0);
    }

    @Test
    public void relayDeliversMessageAndReceipts() throws Exception {
        registerAndVerify("37477100004", "a");
        registerAndVerify("37477100005", "b");
        post("/relay/login", "{\"username\":\"37477100004\",\"password\":\"a\"}");
        post("/relay/login", "{\"username\":\"37477100005\",\"password\":\"b\"}");
        String message = "{\"msgId\":\"msgId1\",\"from\":\"37477100004@msg.chat.example\",\"to\":\"37477100005@msg.chat.example\",\"msg\":\"hi\"}";

        // The message goes in as a string field, so the receiver's copy can be compared with it
        // text for text.
        post("/relay/send", JSON.createObjectNode().put("username", "37477100004").put("op", "message").put("json", message).toString());
        JsonNode received = events("37477100005").get(0);
        post("/relay/send", JSON.createObjectNode().put("username", "37477100005").put("op", "delivery")
                .put("json", "{\"msgId\":\"msgId1\",\"from\":\"37477100004@msg.chat.example\"}").toString());
        JsonNode sender = events("37477100004");

        // The receiver's first event carries the sent text unchanged. The sender then has two
        // events: type 307 with a "zangi" flag set, then type 302 naming msgId1 after the
        // receiver's delivery report.
        assertEquals(301, received.get("eventType").asInt());
        assertEquals(message, received.get("json").asText());
        assertEquals(307, sender.get(0).get("eventType").asInt());
        assertTrue(JSON.readTree(sender.get(0).get("json").asText()).get("zangi").asBoolean());
        assertEquals(302, sender.get(1).get("eventType").asInt());
        assertEquals("msgId1", JSON.readTree(sender.get(1).get("json").asText()).get("msgId").asText());
    }
}
