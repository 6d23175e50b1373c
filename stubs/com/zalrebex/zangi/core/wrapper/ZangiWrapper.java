// Stand-in for the native core libzangicore.so: its static entry points (HTTP requests, chat, call
// set-up). The Java system property wizzy.server names the local stand-in server (SERVER.md);
// without it every request fails at once, as it would offline.
package com.zalrebex.zangi.core.wrapper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.events.RegistrationEventType;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.utils.Constants;
import com.zalrebex.zangi.core.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * After init, one connection thread logs in to the chat relay with the stored credentials, reports
 * the outcome as a registration event, and then polls the relay for chat events, which it hands to
 * the MessageEventListener. The credentials are read again on every round, so a new login is
 * picked up and a logout ends the relay session.
 */
public class ZangiWrapper {

    private static final String TAG = ZangiWrapper.class.getCanonicalName();
    private static final String USERNAME_KEY = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    private static final String PASSWORD_KEY = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b";
    private static final String CODE_HOST = "https://api.voipservice.example";
    // Rejected credentials are tried again after this long, but reported only once.
    private static final long REJECTED_RETRY_MS = 5000;

    private static volatile RequestCallBack requestCallBack;
    private static volatile MessageEventListener msgCallBack;
    private static volatile StatisticListener statisticListener;
    private static volatile String loggedInUser;
    private static volatile boolean reportAgain;
    private static String dataDir;
    private static Thread connection;
    private static final ExecutorService requests = Executors.newCachedThreadPool();
    // One thread, so relay operations reach the server in the order they were made.
    private static final ExecutorService relay = Executors.newSingleThreadExecutor();

    public static synchronized void init(String dataDir) {
        ZangiWrapper.dataDir = dataDir;
        if (connection == null) {
            connection = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            connectionLoop();
                            return;
                        } catch (RuntimeException e) {
                            // A call into the app failed (under Robolectric, its context is gone between
                            // two tests): the core logs in again a second later.
                            Logger.error(TAG, "native core connection", e);
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }, "native core connection");
            connection.setDaemon(true);
            connection.start();
        } else {
            // Connecting a running core reports its registration anew, to listeners that came after it.
            reportAgain = true;
        }
    }

    public static void setRequestCallBack(RequestCallBack callBack) {
        requestCallBack = callBack;
    }

    public static void setMsgCallBack(MessageEventListener listener) {
        msgCallBack = listener;
    }

    public static void setStatisticListener(StatisticListener listener) {
        statisticListener = listener;
    }

    /**
     * POSTs the JSON params, with the stored username added as "_user", and answers through the
     * RequestCallBack on a background thread: the answer text, or null on any failure. A short name
     * (no "/") is a request under appServices/native/; the code's own host is replaced by the
     * stand-in server, and no other host is called.
     */
    public static void httpRequest(final String requestId, final String url, final String jsonParams) {
        requests.execute(new Runnable() {
            @Override
            public void run() {
                String body = null;
                String server = server();
                if (server != null) {
                    try {
                        JSONObject params = new JSONObject(jsonParams == null ? "{}" : jsonParams);
                        String user = storedUsername();
                        if (user != null) {
                            params.put("_user", user);
                        }
                        String target = url.contains("/") ? url.replace(CODE_HOST, server)
                                : server + "/appServices/native/" + url;
                        // Only the stand-in server is ever called.
                        if (target.startsWith(server + "/")) {
                            body = http("POST", target, params.toString());
                        }
                    } catch (IOException | JSONException e) {
                        Logger.error(TAG, "httpRequest " + url + " failed", e);
                    }
                }
                RequestCallBack callBack = requestCallBack;
                if (callBack != null) {
                    callBack.onResult(requestId, body);
                }
            }
        });
    }

    /**
     * Returns 1 when the message is queued to the relay, -1 when not logged in.
     */
    public static int sendMessage(byte[] json) {
        return relaySend("message", new String(json, StandardCharsets.UTF_8), null);
    }

    public static int sendMessageSeen(String json) {
        return relaySend("seen", json, null);
    }

    public static void sendDeliveryMessage(String confirmJson) {
        relaySend("delivery", confirmJson, null);
    }

    public static void checkMessageStatus(String msgId) {
        relaySend("check", msgId, null);
    }

    public static void sendTyping(String json, boolean typing) {
        relaySend("typing", json, typing);
    }

    public static void requestUserStatus(String json) {
        relaySend("requeststatus", json, null);
    }

    public static void requestUsersStatus(String json) {
        relaySend("requeststatus", json, null);
    }

    public static void sendUserStatus(String json) {
        relaySend("status", json, null);
    }

    /**
     * The core keeps no per-message state here, so the end of processing needs nothing.
     */
    public static void messageProcessEnd(String msgId) {
    }

    /**
     * Call set-up always succeeds (0); negative would refuse the call.
     */
    public static int prepareCall_(String sessionId) {
        return 0;
    }

    /**
     * 0: no audio codec is blocked in the user's country.
     */
    public static int getAudioBlockCountry() {
        return 0;
    }

    /**
     * Media is silent here, so there is no video to switch.
     */
    public static void videoOn(boolean on) {
    }

    static String storedUsername() {
        String user = preferences().getString(USERNAME_KEY, "");
        return user.length() == 0 ? null : user;
    }

    // The settings store of the app (Preferences) keeps the identity in the default preferences.
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(ZangiApplication.getContext());
    }

    private static String server() {
        return System.getProperty("wizzy.server");
    }

    /**
     * Asks the relay about a dialled call and returns its answer (result, internal), or null when it
     * could not be asked. It waits for the answer, so it runs off the main thread.
     */
    static JSONObject relayCall(String json) {
        String user = loggedInUser;
        String server = server();
        if (user == null || server == null) {
            return null;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("username", user);
            request.put("op", "call");
            request.put("json", json);
            return new JSONObject(http("POST", server + "/relay/send", request.toString())).optJSONObject("body");
        } catch (IOException | JSONException e) {
            Logger.error(TAG, "relay call failed", e);
            return null;
        }
    }

    /** Tells the relay about a call: its keypad tones ("dtmf"), its answer ("connected") or its end ("endcall"). */
    static void relayCallEvent(String op, String json) {
        relaySend(op, json, null);
    }

    private static int relaySend(final String op, final String json, final Boolean typing) {
        final String user = loggedInUser;
        final String server = server();
        if (user == null || server == null) {
            return -1;
        }
        relay.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject request = new JSONObject();
                    request.put("username", user);
                    request.put("op", op);
                    request.put("json", json);
                    if (typing != null) {
                        request.put("typing", typing.booleanValue());
                    }
                    http("POST", server + "/relay/send", request.toString());
                } catch (IOException | JSONException e) {
                    Logger.error(TAG, "relay " + op + " failed", e);
                }
            }
        });
        return 1;
    }

    private static void connectionLoop() {
        String rejected = null;
        long rejectedAt = 0;
        boolean offlineReported = false;
        long after = 0;
        String password = null;
        Object loginApp = null;
        while (true) {
            Object app = ZangiApplication.getInstance();
            if (loggedInUser != null && app != loginApp) {
                // Another process of the app (under Robolectric, the next test): its core has no session.
                loggedInUser = null;
            }
            String server = server();
            String user = ZangiApplication.getContext() == null ? null : storedUsername();
            String pass = user == null ? null : preferences().getString(PASSWORD_KEY, Constants.PASSWORD);
            if (Constants.PASSWORD.equals(pass)) {
                // The app stores the username before the password: no login until both are there.
                user = null;
            }
            String login = user + "\n" + pass;
            if (loggedInUser != null && !(loggedInUser + "\n" + password).equals(login)) {
                // Logged out, or logged in as someone else: the relay session ends.
                loggedInUser = null;
            }
            if (loggedInUser == null && user != null
                    && (!login.equals(rejected) || System.currentTimeMillis() - rejectedAt > REJECTED_RETRY_MS)) {
                try {
                    if (server == null) {
                        throw new IOException("no server");
                    }
                    JSONObject request = new JSONObject();
                    request.put("username", user);
                    request.put("password", pass);
                    JSONObject answer = new JSONObject(http("POST", server + "/relay/login", request.toString()));
                    offlineReported = false;
                    if ("SUCCESS".equals(answer.optString("status"))) {
                        password = pass;
                        after = readSeq(user);
                        loggedInUser = user;
                        loginApp = app;
                        rejected = null;
                        reportAgain = false;
                        broadcastRegistration(RegistrationEventType.REGISTRATION_OK);
                    } else {
                        if (!login.equals(rejected) && app == ZangiApplication.getInstance()) {
                            broadcastRegistration(RegistrationEventType.REGISTRATION_NOK);
                        }
                        rejected = login;
                        rejectedAt = System.currentTimeMillis();
                    }
                } catch (IOException | JSONException e) {
                    // as for a failed poll: a login begun for the previous test's app (this loop starts
                    // again when its context is gone) reports nothing to the next test's app
                    if (!offlineReported && app == ZangiApplication.getInstance()) {
                        offlineReported = true;
                        broadcastRegistration(RegistrationEventType.CONNECTION_NOK);
                    }
                }
            }
            if (reportAgain && loggedInUser != null) {
                reportAgain = false;
                broadcastRegistration(RegistrationEventType.REGISTRATION_OK);
            }
            String current = loggedInUser;
            MessageEventListener listener = msgCallBack;
            if (current != null && listener != null) {
                try {
                    after = poll(server, current, after, listener);
                } catch (IOException | JSONException e) {
                    Logger.error(TAG, "relay poll failed", e);
                    loggedInUser = null;
                    offlineReported = true;
                    if (app == ZangiApplication.getInstance()) {
                        broadcastRegistration(RegistrationEventType.CONNECTION_NOK);
                    }
                }
            }
            try {
                Thread.sleep(loggedInUser != null ? 300 : 1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Hands every relay event after the given sequence number to the listener and returns the
     * last number handed over, which is kept in the data directory so a restart does not hand the
     * same events over again.
     */
    private static long poll(String server, String user, long after, MessageEventListener listener)
            throws IOException, JSONException {
        String url = server + "/relay/events?username=" + URLEncoder.encode(user, "UTF-8") + "&after=" + after;
        JSONArray events = new JSONObject(http("GET", url, null)).getJSONArray("body");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            int instType = event.optInt("instType", 0);
            String json = event.getString("json");
            int eventType = event.getInt("eventType");
            listener.onMessageEvent(instType != 0 ? new MessageEvent(json, eventType, instType)
                    : new MessageEvent(json, eventType));
            after = event.getLong("seq");
            writeSeq(user, after);
        }
        return after;
    }

    private static long readSeq(String user) {
        try {
            return Long.parseLong(new String(Files.readAllBytes(seqFile(user).toPath()), StandardCharsets.UTF_8).trim());
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    private static void writeSeq(String user, long seq) throws IOException {
        try (OutputStream out = new FileOutputStream(seqFile(user))) {
            out.write(String.valueOf(seq).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static File seqFile(String user) {
        return new File(dataDir, "relay-" + user.replaceAll("[^0-9A-Za-z+]", "_") + ".seq");
    }

    private static void broadcastRegistration(RegistrationEventType type) {
        Intent intent = new Intent("com.zalrebex.wizzy.ACTION_REGISTRATION_CHANGED");
        intent.putExtra(ZangiEventArgs.EXTRA_ARGS, new ZangiRegistrationEventArgs(type));
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    private static String http(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // The server answers at once: a request left without an answer (a stopped server) ends soon.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException(method + " " + url + ": " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
