// Stands in for the app's chat relay (the transport the native core speaks): logs numbers in with the
// stored credentials, routes messages, receipts, seen, typing and online status as the core's events,
// answers dialled calls (a call-out goes to a phone line and is charged), and keeps each user's events
// to be polled.
package com.zalrebex.standin.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the core's relay requests through handle, which is synchronized, so every map below is
 * read and changed under one lock. Login and polling stamp a user's last poll time. Send then
 * dispatches on the op, turning each request into events queued for the users concerned, while it
 * keeps statuses, dialled calls, call-outs and heard tones per number. Online means a poll within
 * the last ten seconds and a last status that does not say offline. Events carry one rising
 * sequence number and stay queued, so a poller asks for those after the last number it saw.
 */
class ChatRelay {
    /**
     * Event types as the core sees them; the INST_ values go in an event's instType next to
     * INST_MESSAGE or INST_RESULT_MESSAGE.
     */
    static final int TXT_MESSAGE = 301;
    static final int TXT_MSG_DELIVERED = 302;
    static final int TXT_MSG_SERVER_RECEIVED = 307;
    static final int TXT_MSG_CHECK_STATUS = 308;
    static final int INST_MESSAGE = 310;
    static final int INST_RESULT_MESSAGE = 311;
    static final int INST_COMPOSING = 3;
    static final int INST_PAUSED = 4;
    static final int INST_ONLINE_STATUS = 5;
    static final int INST_SEEN = 19;
    /** A user counts as connected while polling at least this often. */
    private static final long CONNECTED_MS = 10000;

    private final AppServices accounts;
    /**
     * Every event queued for a number, oldest first; nothing is removed, so a poll filters by seq
     * instead.
     */
    private final Map<String, List<Map<String, Object>>> events = new HashMap<>();
    /**
     * When each number last logged in or polled; send refuses a number with no entry.
     */
    private final Map<String, Long> lastPoll = new HashMap<>();
    private final Map<String, JsonNode> statuses = new HashMap<>();
    /** msgId -> the sender's number, for every message the relay took. */
    private final Map<String, String> senders = new HashMap<>();
    /** Both ends of every dialled call, each under the other's number, until one ends it. */
    private final Map<String, String> calls = new HashMap<>();
    /**
     * Keypad digits each number heard in its calls, appended and never cleared.
     */
    private final Map<String, String> tones = new HashMap<>();
    /** Each caller's call-out to a phone line, and when its talk began, until it ends. */
    private final Map<String, String> outCalls = new HashMap<>();
    private final Map<String, Long> talkSince = new HashMap<>();
    /**
     * Last sequence number handed out, shared by all users, so the first event gets 1 and a poll
     * from 0 returns everything.
     */
    private long seq;

    ChatRelay(AppServices accounts) {
        this.accounts = accounts;
    }

    synchronized AppServices.Result handle(String op, StandInServer.Request req) throws IOException {
        String user = AppServices.digits(req.params.get("username"));
        switch (op) {
            case "login": {
                AppServices.User account = accounts.user(user);
                if (account == null || !account.password.equals(req.params.get("password"))) {
                    return AppServices.Result.failed("Invalid ID or password.");
                }
                lastPoll.put(user, System.currentTimeMillis());
                return AppServices.Result.ok(true);
            }
            case "events": {
                // Example: with events of seq 3, 5 and 8 queued, after=5 returns only seq 8; a
                // missing after returns all three.
                long after = Long.parseLong(req.params.getOrDefault("after", "0"));
                // Polling stamps the time with no password check, so it keeps a user counted as
                // connected and also lets send accept that user.
                lastPoll.put(user, System.currentTimeMillis());
                List<Map<String, Object>> newer = new ArrayList<>();
                for (Map<String, Object> event : events.getOrDefault(user, List.of())) {
                    if ((Long) event.get("seq") > after) {
                        newer.add(event);
                    }
                }
                return AppServices.Result.ok(newer);
            }
            case "send":
                if (!lastPoll.containsKey(user)) {
                    return AppServices.Result.failed("Not logged in");
                }
                return send(user, req.params.get("op"), String.valueOf(req.params.get("json")), Boolean.parseBoolean(req.params.get("typing")));
            default:
                return AppServices.Result.failed("Unknown relay request " + op);
        }
    }

    private AppServices.Result send(String user, String op, String json, boolean typing) throws IOException {
        // Only text starting with { or [ is parsed; the check op sends a bare msgId, which stays
        // in json while node is null.
        JsonNode node = json.startsWith("{") || json.startsWith("[") ? StandInServer.JSON.readTree(json) : null;
        switch (String.valueOf(op)) {
            case "message": {
                String msgId = node.path("msgId").asText();
                String to = AppServices.digits(node.path("to").asText());
                AppServices.User recipient = accounts.user(to);
                // An unknown or unverified recipient gets nothing and the sender's receipt says
                // zangi false; when the recipient has blocked the sender, block is true and
                // nothing is delivered either.
                boolean registered = recipient != null && recipient.verified;
                boolean blocked = registered && recipient.blocked.contains(user);
                // Recorded even when undelivered, so check can answer 1 and a delivery can be
                // routed back to this sender.
                senders.put(msgId, user);
                if (registered && !blocked) {
                    queue(to, TXT_MESSAGE, 0, json);
                }
                queue(user, TXT_MSG_SERVER_RECEIVED, 0, Map.of("msgId", msgId, "block", blocked, "zangi", registered));
                return AppServices.Result.ok(true);
            }
            case "delivery": {
                String msgId = node.path("msgId").asText();
                // Falls back to the from field for a msgId the relay never took.
                String sender = senders.getOrDefault(msgId, AppServices.digits(node.path("from").asText()));
                queue(sender, TXT_MSG_DELIVERED, 0, Map.of("msgId", msgId));
                return AppServices.Result.ok(true);
            }
            case "check":
                queue(user, TXT_MSG_CHECK_STATUS, 0, Map.of("msgId", json, "msgStatus", senders.containsKey(json) ? 1 : 0));
                return AppServices.Result.ok(true);
            case "seen": {
                String msgId = node.path("msgId").asText();
                // The original sender learns who saw the message, and the one who saw it gets a
                // confirmation.
                queue(AppServices.digits(node.path("from").asText()), INST_MESSAGE, INST_SEEN, Map.of("msgId", msgId, "from", user));
                queue(user, INST_RESULT_MESSAGE, INST_SEEN, Map.of("msgId", msgId));
                return AppServices.Result.ok(true);
            }
            case "typing":
                queue(AppServices.digits(node.path("jid").asText()), INST_MESSAGE, typing ? INST_COMPOSING : INST_PAUSED, Map.of("from", user));
                return AppServices.Result.ok(true);
            case "status":
                statuses.put(user, node);
                return AppServices.Result.ok(true);
            case "requeststatus": {
                // One jid or a list of them, under whatever field names: every text in S is an asked jid.
                List<String> asked = new ArrayList<>();
                collectTexts(node, asked);
                for (String jid : asked) {
                    String peer = AppServices.digits(jid);
                    Long polled = lastPoll.get(peer);
                    // Whole seconds since the peer's last poll, or -1 if it never polled; for
                    // example, 12,500 ms gives 12.
                    long seconds = polled == null ? -1 : (System.currentTimeMillis() - polled) / 1000;
                    queue(user, INST_MESSAGE, INST_ONLINE_STATUS, Map.of("from", peer, "alias", peer, "status", isOnline(peer) ? 1 : 0, "lastActivity", seconds));
                }
                return AppServices.Result.ok(true);
            }
            case "call": {
                // A call-out ("out") rings a phone line when the caller's credit pays it. An app call to a
                // number off the network or offline is unreachable; one in a call is busy.
                String to = AppServices.digits(node.path("to").asText());
                AppServices.User callee = accounts.user(to);
                boolean internal = callee != null && callee.verified;
                String result;
                // A call-out is left to AppServices.callOut; only a RINGING answer is remembered,
                // so only such a call can be charged later.
                if (node.path("out").asBoolean()) {
                    result = accounts.callOut(user, to);
                    if (result.equals("RINGING")) {
                        outCalls.put(user, to);
                    }
                } else if (!internal || !isOnline(to)) {
                    result = "UNAVAILABLE";
                } else if (calls.containsKey(to)) {
                    result = "BUSY";
                } else {
                    // Stored both ways so either end's endcall or dtmf finds the other.
                    calls.put(user, to);
                    calls.put(to, user);
                    result = "RINGING";
                }
                return AppServices.Result.ok(Map.of("result", result, "internal", internal));
            }
            case "connected":
                if (outCalls.containsKey(user)) {
                    // Talk time starts here, not at dialling; a repeated connected restarts it.
                    talkSince.put(user, System.currentTimeMillis());
                }
                return AppServices.Result.ok(true);
            case "dtmf": {
                String peer = calls.get(user);
                if (peer != null) {
                    // Digits are kept under the other end and appended to what it heard before: 1
                    // and then 23 gives 123.
                    tones.merge(peer, node.path("digits").asText(), String::concat);
                }
                return AppServices.Result.ok(true);
            }
            case "endcall": {
                String peer = calls.remove(user);
                if (peer != null) {
                    calls.remove(peer);
                }
                String line = outCalls.remove(user);
                Long since = talkSince.remove(user);
                // A call-out is charged only if it was connected, for the milliseconds since then;
                // one ended while ringing costs nothing.
                if (line != null && since != null) {
                    accounts.chargeCallOut(user, line, System.currentTimeMillis() - since);
                }
                return AppServices.Result.ok(true);
            }
            case "missedcall":
                // The to field is passed as written, without reducing it to digits.
                accounts.addMissedCall(node.path("to").asText(), user);
                return AppServices.Result.ok(true);
            default:
                return AppServices.Result.failed("Unknown op " + op);
        }
    }

    /** Connected lately, and the last own status it sent (its first boolean field) says online. */
    private boolean isOnline(String user) {
        Long polled = lastPoll.get(user);
        JsonNode status = statuses.get(user);
        // No status, or one without a boolean field, counts as shown.
        boolean shown = true;
        if (status != null) {
            for (JsonNode value : status) {
                if (value.isBoolean()) {
                    shown = value.asBoolean();
                    break;
                }
            }
        }
        // Example: a poll 9,999 ms ago counts as connected, and one 10,000 ms ago does not.
        return shown && polled != null && System.currentTimeMillis() - polled < CONNECTED_MS;
    }

    /**
     * An empty string when the user has heard no digits.
     */
    synchronized String tonesHeard(String user) {
        return tones.getOrDefault(user, "");
    }

    /**
     * Walks depth first over object fields and array elements, adding each text value in document
     * order; a text node has no children, so the recursion ends there.
     */
    private static void collectTexts(JsonNode node, List<String> into) {
        if (node.isTextual()) {
            into.add(node.asText());
        }
        node.forEach(child -> collectTexts(child, into));
    }

    private void queue(String user, int eventType, int instType, Object json) throws IOException {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("seq", ++seq);
        event.put("eventType", eventType);
        event.put("instType", instType);
        // A string is stored as given and anything else is written out as JSON text, so every
        // event's json is a string.
        event.put("json", json instanceof String ? json : StandInServer.JSON.writeValueAsString(json));
        events.computeIfAbsent(user, u -> new ArrayList<>()).add(event);
    }
}
