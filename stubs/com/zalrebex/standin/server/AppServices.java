// Stands in for the app's servers: the HTTP API under /appServices and /rates (accounts, PINs, sessions,
// contacts, blocked numbers, balance, promo cards, reseller codes, rates, roaming numbers, sticker packs,
// missed calls, free minutes, push ids and user settings), with its state kept from its own requests.
package com.zalrebex.standin.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Keeps every account, session, PIN and purchase in memory and answers each request from that
 * state. Every instance method that is not private is synchronized on this object, so the private
 * helpers they call run one at a time and change the maps without further locking. Accounts are
 * keyed by the digits form that digits() gives.
 */
class AppServices {
    /**
     * The outcome of one request: ok with a body, or failed with a message. The constructor is
     * also called directly where a success carries a message, as register does for an unverified
     * account and buySticker does with the body false.
     */
    record Result(boolean ok, Object body, String message) {
        static Result ok(Object body) {
            return new Result(true, body, null);
        }

        static Result failed(String message) {
            return new Result(false, null, message);
        }
    }

    /**
     * One account. balance is kept in the unit of the catalog prices it is compared with and is
     * converted to currency only when shown.
     */
    static final class User {
        String number;
        String password;
        boolean verified;
        long verifiedAt;
        BigDecimal balance;
        String currency;
        String pushId;
        String reseller;
        boolean rated;
        double bonusMinutes;
        /**
         * Reseller codes that have already paid their bonus to this user, so each code credits
         * once.
         */
        final Set<String> resellersUsed = new HashSet<>();
        final Set<Integer> stickers = new TreeSet<>();
        /**
         * Contacts keyed by the id the server gave them, in the order they were added.
         */
        final Map<Long, ObjectNode> contacts = new LinkedHashMap<>();
        final Map<String, ObjectNode> favourites = new LinkedHashMap<>();
        final Set<String> blocked = new TreeSet<>();
        /**
         * Roaming entries keyed by country ISO code, so there is at most one per country.
         */
        final Map<String, ObjectNode> roaming = new LinkedHashMap<>();
        final List<Map<String, Object>> missedCalls = new ArrayList<>();
        /**
         * Only "join" is ever written here.
         */
        final Map<String, String> settings = new HashMap<>();
    }

    private final Catalog catalog;
    /**
     * Accounts by number digits; setVerify moves an account to a new key when its number changes.
     */
    private final Map<String, User> users = new HashMap<>();
    /**
     * Session token to the number it signed in as; one number can have several tokens, since each
     * register adds one.
     */
    private final Map<String, String> sessions = new HashMap<>();
    /**
     * The latest PIN per number; a new PIN replaces the old one.
     */
    private final Map<String, String> pins = new HashMap<>();
    /**
     * PIN requests counted per number and day, keyed as "number/yyyy-mm-dd".
     */
    private final Map<String, Integer> pinsPerDay = new HashMap<>();
    /**
     * Promo card codes redeemed by any user, so each card pays once in total.
     */
    private final Set<String> usedCards = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Reported as the audio settings' update time, so it stays fixed while the server runs.
     */
    private final long bootTime = System.currentTimeMillis();
    /**
     * One counter for both contact ids and roaming entry ids, so the two never share a value.
     */
    private long nextId = 1;

    AppServices(Catalog catalog) {
        this.catalog = catalog;
    }

    /** A number in the form the server keys users by: digits only, without a jid's "@domain". */
    static String digits(String number) {
        if (number == null) {
            return "";
        }
        int at = number.indexOf('@');
        return (at >= 0 ? number.substring(0, at) : number).replaceAll("[^0-9]", "");
    }

    /**
     * Null until getVerify has issued a PIN for the number.
     */
    synchronized String pinOf(String number) {
        return pins.get(digits(number));
    }

    /**
     * The number a session token signed in as, or null for an unknown token.
     */
    synchronized String sessionUser(String token) {
        return sessions.get(token);
    }

    synchronized User user(String number) {
        return users.get(digits(number));
    }

    /**
     * Paths are matched in a fixed order: the two rate prefixes first, with the currency taken
     * from the rest of the path, then the last path segment names the request. The first switch
     * serves requests that work with nobody signed in, where me may be null; names it does not
     * handle fall to the sign-in check, after which the second switch uses me freely.
     */
    synchronized Result handle(String path, StandInServer.Request req) throws IOException {
        // The signed-in account, found from req.user; null when nobody is signed in or the number
        // has no account.
        User me = users.get(digits(req.user));
        if (path.startsWith("rates/getPrices_PhoneCountry/")) {
            return countryPrices(path.substring("rates/getPrices_PhoneCountry/".length()), req.params.get("country"));
        }
        if (path.startsWith("rates/getPrices_Phone/")) {
            return rates(path.substring("rates/getPrices_Phone/".length()));
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        switch (name) {
            case "checknumber":
                return checkNumber(req.params.get("username"), req.params.get("countryCode"));
            case "register":
                return register(digits(req.params.get("username")), req.params.get("password"), req);
            case "getverify":
                return getVerify(digits(req.params.get("username")), req.params.containsKey("audio"), me);
            case "setverify":
                return setVerify(digits(req.params.get("username")), req.params.get("password"), req.params.get("verifycode"), me);
            case "regstatus":
                return Result.ok(status(digits(req.params.get("number"))));
            case "isuserregistered":
                // True only for a verified account; a registered but unverified number gives
                // false.
                return Result.ok(status(digits(req.params.get("number"))).equals("ZANGI"));
            case "location2":
                return location(me);
            case "packagebycountryvirus":
                return packages(req.params.get("tab"), me, req.baseUrl);
            case "getpackage":
                return stickerPackage(req.params.get("stickerPackageId"), me, req.baseUrl);
            case "text":
                // An unknown textId, or a missing one (read as "null"), finds no text and fails.
                JsonNode text = catalog.stickers.get("texts").get(String.valueOf(req.params.get("textId")));
                return text == null ? Result.failed("Unknown text") : Result.ok(text);
            case "stshare":
                return shareSticker(user(req.params.get("username")), req.params.get("stId"));
            default:
                break;
        }
        if (me == null) {
            return Result.failed("Please log in.");
        }
        switch (name) {
            case "registerpushnotification":
                me.pushId = req.params.get("deviceID");
                return Result.ok("OK");
            case "unregistrpushnotification":
                me.pushId = null;
                return Result.ok("OK");
            case "addcontacts":
                return Result.ok(addContacts(me, req.json));
            case "importcontacts":
                // Import replaces the list: old contacts and their ids are dropped before the new
                // ones get fresh ids.
                me.contacts.clear();
                return Result.ok(contactsSet(addContacts(me, req.json)));
            case "updatecontacts":
                return updateContacts(me, req.json);
            case "deletecontacts":
                // The contacts parameter is a JSON array of contact ids; ids that are not stored
                // are skipped without error.
                for (JsonNode id : StandInServer.JSON.readTree(req.params.get("contacts"))) {
                    me.contacts.remove(id.asLong());
                }
                return Result.ok(true);
            case "diffcontacts2":
                // The since time is the first parameter value, whatever its name; with no
                // parameters "0" is used, which returns every contact holding a number of any
                // verified account.
                return Result.ok(contactsSet(contactsChangedSince(me, req.params.values().stream().findFirst().orElse("0"))));
            case "addtofavorite2":
                ObjectNode contact = req.jsonParam("contact");
                // Favourites are keyed by extId, or by the contact's id text when it has no extId,
                // so adding the same contact again replaces it.
                me.favourites.put(contact.path("extId").asText(contact.path("id").asText()), contact);
                return Result.ok("OK");
            case "blockcontacts":
                return blockContacts(me, req.params.get("action"), req.params.get("contacts"));
            case "getuserbalance":
                // The balance is shown in the user's currency with two decimals.
                return Result.ok(Map.of("balance", catalog.inCurrency(me.balance, me.currency, 2), "currencyCode", me.currency));
            case "chargingCard":
                return chargeCard(me, req.params.get("card"));
            case "addReseller":
                return addReseller(me, req.params.get("reseller"));
            case "getCallPrice":
                return callPrice(me, digits(req.params.get("number")));
            case "callback":
                return callback(me, digits(req.params.get("callee")));
            case "sendsms":
                return sendSms(me, digits(req.params.get("to")), req.params.get("message"));
            case "getroaminglistiso":
                return Result.ok(me.roaming.values());
            case "editroamingnumberiso":
                return editRoaming(me, req.jsonParam("roamingNumber"));
            case "setroamingactiveiso":
                return setRoamingActive(me, String.valueOf(req.params.get("country")));
            case "deleteroamingnumberiso":
                // Deleting a country that has no entry fails rather than doing nothing.
                return me.roaming.remove(String.valueOf(req.params.get("country"))) == null
                        ? Result.failed("No roaming number for this country") : Result.ok("OK");
            case "getmystickers":
                return Result.ok(me.stickers);
            case "buystickerpackage":
                return buySticker(me, req.params.get("stickerPackageId"));
            case "androidpayments":
                // Reports whether the pack named by bucketId is owned; an unreadable id parses to
                // -1.
                return Result.ok(me.stickers.contains(parseId(req.params.get("bucketId"))));
            case "getUserMining":
                // the free talk time in seconds, as the app's mining timer counts it
                return Result.ok(String.format(Locale.US, "%.2f", freeMinutes(me) * 60));
            case "rateuser":
                // The rating bonus is added once per account; later calls still succeed without
                // adding more.
                if (!me.rated) {
                    me.rated = true;
                    me.bonusMinutes += catalog.accounts.get("promotion").get("rateCount").asDouble();
                }
                return Result.ok(true);
            case "setusersettings":
                me.settings.put("join", req.params.get("join"));
                return Result.ok(true);
            case "getmissedcalls":
                // Each missed call is returned once: the list is copied for the answer and then
                // emptied.
                List<Map<String, Object>> calls = new ArrayList<>(me.missedCalls);
                me.missedCalls.clear();
                return Result.ok(calls);
            case "getaudiosettings":
                // Audio settings are fixed: always off, stamped with bootTime.
                return Result.ok(Map.of("off", true, "updateTs", bootTime));
            default:
                return Result.failed("Unknown request " + path);
        }
    }

    /**
     * NONE for no account, DUMMY for an account not yet verified, ZANGI for a verified one.
     */
    private String status(String number) {
        User user = users.get(number);
        return user == null ? "NONE" : user.verified ? "ZANGI" : "DUMMY";
    }

    /**
     * Leading zeros of the local part are dropped before the country code is put in front, and the
     * result must have 10 to 15 digits. Example: "+44" and "07700 900123" give "447700900123", 12
     * digits, so its status is returned; an empty part or a wrong length gives INVALID as a
     * successful answer.
     */
    private Result checkNumber(String localNumber, String countryCode) {
        String local = digits(localNumber).replaceFirst("^0+", "");
        String number = digits(countryCode) + local;
        if (local.isEmpty() || digits(countryCode).isEmpty() || number.length() < 10 || number.length() > 15) {
            return Result.ok("INVALID");
        }
        return Result.ok(status(number));
    }

    /**
     * The account is stored at once with the catalog's starting balance; its currency is that of
     * the country its number belongs to, or USD when no catalog country matches.
     */
    private User newUser(String number, String password) {
        User user = new User();
        user.number = number;
        user.password = password;
        user.balance = catalog.accounts.get("startBalance").decimalValue();
        JsonNode country = catalog.countryOfNumber(number);
        user.currency = country == null ? "USD" : country.get("currency").asText();
        users.put(number, user);
        return user;
    }

    /**
     * The first call for a number creates the account with whatever password it brings; later
     * calls must bring the same one. Each success opens a new session without closing earlier
     * ones, and an unverified account still succeeds, with "Please verify user." as its message.
     */
    private Result register(String number, String password, StandInServer.Request req) {
        if (number.isEmpty() || password == null || password.isEmpty()) {
            return Result.failed("Invalid ID or password.");
        }
        User user = users.get(number);
        if (user == null) {
            user = newUser(number, password);
            // Called with no signed-in user, so getVerify's check against another account does not
            // apply; its result is not used.
            getVerify(number, false, null); // a new user is sent a PIN at once
        } else if (!user.password.equals(password)) {
            return Result.failed("Invalid ID or password.");
        }
        // The new token is set on the request and stored in sessions, mapped to the number.
        req.newSession = UUID.randomUUID().toString();
        sessions.put(req.newSession, number);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("promotionData", catalog.accounts.get("promotion"));
        body.put("dummy", false);
        body.put("username", number);
        body.put("gift", false);
        body.put("giftCount", 0);
        return new Result(true, body, user.verified ? null : "Please verify user.");
    }

    /**
     * A verified number's PIN is refused only when someone else is signed in; with nobody signed
     * in, or with its owner, a PIN is issued.
     */
    private Result getVerify(String number, boolean audio, User me) {
        if (number.length() < 10) {
            return Result.failed("Invalid number");
        }
        User user = users.get(number);
        if (user != null && user.verified && me != null && me != user) {
            return Result.failed("User already exists");
        }
        // The count is raised before the limit test, so refused requests count too. With
        // pinsPerDay at 3, the fourth request for one number on one date, by the server's default
        // time zone, fails.
        if (pinsPerDay.merge(number + "/" + LocalDate.now(), 1, Integer::sum) > catalog.accounts.get("pinsPerDay").asInt()) {
            return Result.failed("daily limit reached");
        }
        // Four digits with leading zeros, from 0000 to 9999.
        String pin = String.format("%04d", random.nextInt(10000));
        pins.put(number, pin);
        // No SMS or voice call can be made here: the PIN is printed instead.
        System.out.println("PIN " + number + " " + pin + (audio ? " (by voice call)" : ""));
        return Result.ok("OK");
    }

    /**
     * The code must equal the latest PIN for the number. Then an existing account is verified; an
     * unknown number with a signed-in user takes over that user's account; an unknown number with
     * nobody signed in needs a password and gets a new account. A given password replaces the
     * stored one in each case.
     */
    private Result setVerify(String number, String password, String code, User me) {
        if (code == null || !code.equals(pins.get(number))) {
            return Result.failed("Pin code is not valid");
        }
        boolean newPassword = password != null && !password.isEmpty();
        User user = users.get(number);
        if (user == null && me != null) {
            // The signed-in user verified a new number: the account moves to it.
            String old = me.number;
            users.remove(old);
            // Every session of the old number follows the account to the new one, so signed-in
            // tokens stay valid.
            sessions.replaceAll((token, n) -> n.equals(old) ? number : n);
            me.number = number;
            users.put(number, me);
            user = me;
        } else if (user == null) {
            if (!newPassword) {
                return Result.failed("Invalid ID or password.");
            }
            user = newUser(number, password);
        }
        if (newPassword) {
            user.password = password;
        }
        // verifiedAt is set only at the first verification, so mined minutes and contact changes
        // count from then.
        if (!user.verified) {
            user.verified = true;
            user.verifiedAt = System.currentTimeMillis();
        }
        return new Result(true, "OK", "OK");
    }

    /**
     * The country is chosen in order: that of the user's number, that of the JVM's default locale,
     * then the first catalog country.
     */
    private Result location(User me) {
        JsonNode country = me == null ? null : catalog.countryOfNumber(me.number);
        if (country == null) {
            country = catalog.country(Locale.getDefault().getCountry());
        }
        if (country == null) {
            country = catalog.rates.get("countries").get(0);
        }
        return Result.ok(Map.of("countryCode", country.get("iso").asText(), "countryName", country.get("name").asText(),
                "phoneCode", country.get("code").asText()));
    }

    /** The number in international digits, read as the owner's country when it has no country code. */
    private String international(String raw, User owner) {
        // raw must not be null. Examples with an owner whose country code is "44": "+44 20 7946"
        // keeps its digits "44207946"; "0044207946" loses "00"; "0207946" becomes "44207946";
        // "207946" gets "44" in front; "447946" already starts with it and stays. With the owner's
        // country unknown the code is empty, so a leading 0 is just dropped.
        String number = digits(raw);
        if (raw.trim().startsWith("+")) {
            return number;
        }
        if (number.startsWith("00")) {
            return number.substring(2);
        }
        JsonNode country = catalog.countryOfNumber(owner.number);
        String code = country == null ? "" : country.get("code").asText();
        if (number.startsWith("0")) {
            return code + number.substring(1);
        }
        return number.startsWith(code) ? number : code + number;
    }

    /** A contact number as the app sends it: its E.164 form when it has one. */
    private static String numberOf(JsonNode number) {
        // asText("") gives an empty string when e164Number is missing, and the plain number is
        // used then.
        String e164 = number.path("e164Number").asText("");
        return e164.isEmpty() ? number.path("number").asText() : e164;
    }

    /** Marks each number of the contact, and the contact, as belonging to a verified user or not. */
    private ObjectNode markUsers(ObjectNode contact, User owner) {
        // The contact and its number nodes are changed in place and the same contact is returned;
        // a contact with no numbers is marked false.
        boolean any = false;
        for (JsonNode number : contact.path("numbers")) {
            User user = users.get(international(numberOf(number), owner));
            boolean registered = user != null && user.verified;
            ((ObjectNode) number).put("zangi", registered);
            any |= registered;
        }
        return contact.put("zangi", any);
    }

    private List<ObjectNode> addContacts(User me, JsonNode contacts) {
        List<ObjectNode> added = new ArrayList<>();
        for (JsonNode node : contacts) {
            // Any id the app sent is overwritten with the next server id; the stored node is the
            // same object as the returned one.
            ObjectNode contact = ((ObjectNode) node).put("id", nextId++);
            me.contacts.put(contact.get("id").asLong(), markUsers(contact, me));
            added.add(contact);
        }
        return added;
    }

    private Result updateContacts(User me, JsonNode contacts) {
        // All ids are checked before any change, so one unknown id leaves every contact as it was.
        for (JsonNode contact : contacts) {
            if (!me.contacts.containsKey(contact.path("id").asLong())) {
                return Result.failed("Invalid contact id " + contact.path("id").asText());
            }
        }
        List<ObjectNode> updated = new ArrayList<>();
        for (JsonNode node : contacts) {
            // The stored contact is replaced by the sent one, not merged with it.
            ObjectNode contact = markUsers((ObjectNode) node, me);
            me.contacts.put(contact.get("id").asLong(), contact);
            updated.add(contact);
        }
        return Result.ok(updated);
    }

    /** The contacts one of whose numbers became a verified user after the given time. */
    private List<ObjectNode> contactsChangedSince(User me, String since) {
        // Non-digits are stripped and an empty value counts as 0; a value beyond the long range
        // throws NumberFormatException.
        long time = Long.parseLong(digits(since).isEmpty() ? "0" : digits(since));
        List<ObjectNode> changed = new ArrayList<>();
        for (ObjectNode contact : me.contacts.values()) {
            for (JsonNode number : contact.path("numbers")) {
                User user = users.get(international(numberOf(number), me));
                if (user != null && user.verified && user.verifiedAt > time) {
                    changed.add(markUsers(contact, me));
                    // One matching number is enough; the break keeps a contact from being listed
                    // twice.
                    break;
                }
            }
        }
        return changed;
    }

    private static Map<String, Object> contactsSet(List<ObjectNode> contacts) {
        // Key spelled as it stands; its value is the server's current time.
        return Map.of("contacts", contacts, "syncTyme", System.currentTimeMillis());
    }

    private Result blockContacts(User me, String action, String contacts) throws IOException {
        List<String> numbers = new ArrayList<>();
        // contacts is a JSON array of numbers, kept as digits; a missing parameter is read as an
        // empty array.
        for (JsonNode number : StandInServer.JSON.readTree(contacts == null ? "[]" : contacts)) {
            numbers.add(digits(number.asText()));
        }
        // A missing action becomes "null"; that, like any other unlisted action, adds the numbers.
        switch (String.valueOf(action)) {
            case "get":
                return Result.ok(new ArrayList<>(me.blocked));
            case "remove":
                numbers.forEach(me.blocked::remove);
                return Result.ok(true);
            case "removeall":
                me.blocked.clear();
                return Result.ok(true);
            default:
                me.blocked.addAll(numbers);
                return Result.ok(true);
        }
    }

    private Result chargeCard(User me, String card) {
        // An unknown card fails before being recorded; a known card succeeds only for the first
        // user who redeems it, since usedCards is shared by all.
        JsonNode value = catalog.accounts.get("promoCards").get(String.valueOf(card));
        if (value == null || !usedCards.add(card)) {
            return Result.failed("Invalid card");
        }
        me.balance = me.balance.add(value.decimalValue());
        return Result.ok(true);
    }

    private Result addReseller(User me, String code) {
        // An empty or missing code clears the user's reseller and succeeds.
        if (code == null || code.isEmpty()) {
            me.reseller = null;
            return Result.ok("");
        }
        JsonNode bonus = catalog.accounts.get("resellers").get(code);
        if (bonus == null) {
            return Result.failed("Invalid reseller code");
        }
        // The bonus is credited once per code per user; entering the code again sets it as
        // reseller and reports the bonus without paying it.
        if (me.resellersUsed.add(code)) {
            me.balance = me.balance.add(bonus.decimalValue());
        }
        me.reseller = code;
        // The answer is the bonus converted to the user's currency at two decimals, a space and
        // the currency code.
        return Result.ok(catalog.inCurrency(bonus.decimalValue(), me.currency, 2) + " " + me.currency);
    }

    /** The price per minute in USD of the longest matching destination of the number's country. */
    private BigDecimal destinationPrice(JsonNode country, String number) {
        // The landline price is the fallback when no destination code matches.
        BigDecimal price = country.get("landline").decimalValue();
        int best = 0;
        for (JsonNode destination : country.get("prices")) {
            String code = destination.get("code").asText();
            // The longest prefix wins, and a tie keeps the first, since the test is strictly
            // greater. Example: codes "44" and "447" with number "447700900123": "44" sets best to
            // 2, then "447" sets it to 3, so its price applies. Codes are compared with the whole
            // international number, so only codes that include the country code can match.
            if (number.startsWith(code) && code.length() > best) {
                best = code.length();
                price = destination.get("price").decimalValue();
            }
        }
        return price;
    }

    private Result callPrice(User me, String number) {
        JsonNode country = catalog.countryOfNumber(number);
        if (country == null) {
            return Result.failed("Unknown destination");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("countryName", country.get("name").asText());
        body.put("phoneCode", country.get("code").asText());
        body.put("currencyCode", me.currency);
        // Per-minute out-call price for this destination and the country's callback price, both in
        // the user's currency at three decimals.
        body.put("outCall", Map.of("price", catalog.inCurrency(destinationPrice(country, number), me.currency, 3)));
        body.put("callBack", Map.of("price", catalog.inCurrency(country.get("callback").decimalValue(), me.currency, 3)));
        return Result.ok(body);
    }

    /**
     * A call-out's answer: UNAVAILABLE to a number of no known country, NOCREDIT when the caller's balance
     * does not pay its first minute at the out-call price, else RINGING.
     */
    synchronized String callOut(String caller, String to) {
        // caller must be the key of an existing account, since users.get gives null otherwise.
        // Example: a balance of 0.05 against a price of 0.10 gives NOCREDIT.
        JsonNode country = catalog.countryOfNumber(to);
        if (country == null) {
            return "UNAVAILABLE";
        }
        return users.get(caller).balance.compareTo(destinationPrice(country, to)) < 0 ? "NOCREDIT" : "RINGING";
    }

    /** Charges the caller for a call-out's talk: each started minute at the out-call price. */
    synchronized void chargeCallOut(String caller, String to, long talkMs) {
        User me = users.get(caller);
        // Rounds up to whole minutes: 61000 ms is 2 minutes, 60000 ms is 1, 0 ms is 0.
        long minutes = (talkMs + 59999) / 60000;
        // There is no balance check here, so the balance can go below zero; to must have a catalog
        // country, as callOut requires before answering RINGING.
        me.balance = me.balance.subtract(destinationPrice(catalog.countryOfNumber(to), to).multiply(BigDecimal.valueOf(minutes)));
        System.out.println("CALLOUT " + caller + " -> " + to + ": " + minutes + " min");
    }

    private Result callback(User me, String callee) {
        JsonNode country = catalog.countryOfNumber(callee);
        if (country == null) {
            return Result.failed("Unknown destination");
        }
        // The balance must cover the country's callback price, but nothing is deducted here.
        if (me.balance.compareTo(country.get("callback").decimalValue()) < 0) {
            return Result.failed("Not enough credit");
        }
        System.out.println("CALLBACK " + me.number + " -> " + callee);
        return Result.ok("OK");
    }

    private Result sendSms(User me, String to, String message) {
        JsonNode country = catalog.countryOfNumber(to);
        if (country == null) {
            return Result.failed("Invalid number");
        }
        BigDecimal price = country.get("sms").decimalValue();
        if (me.balance.compareTo(price) < 0) {
            return Result.failed("Not enough credit");
        }
        // The SMS price is deducted as soon as the credit check passes.
        me.balance = me.balance.subtract(price);
        // No SMS can be sent from here: it is printed instead.
        System.out.println("SMS " + me.number + " -> " + to + ": " + message);
        return Result.ok("OK");
    }

    private Result rates(String currency) {
        // An unknown currency fails before any country is read.
        BigDecimal rate = catalog.rate(currency);
        if (rate == null) {
            return Result.failed("Unknown currency");
        }
        List<Map<String, Object>> countries = new ArrayList<>();
        for (JsonNode country : catalog.rates.get("countries")) {
            // Landline and mobile prices converted to the requested currency at three decimals;
            // "lendline" is the key as it stands.
            countries.add(Map.of("description", country.get("name").asText(), "phoneCode", country.get("code").asText(),
                    "lendline", catalog.inCurrency(country.get("landline").decimalValue(), currency, 3),
                    "mobile", catalog.inCurrency(country.get("mobile").decimalValue(), currency, 3)));
        }
        return Result.ok(Map.of("top", catalog.rates.get("top"), "countries", countries, "currenciesCode", currency, "currenciesRate", rate));
    }

    private Result countryPrices(String currency, String countryName) {
        // The country parameter goes through catalog.country; a missing one is searched as "null".
        BigDecimal rate = catalog.rate(currency);
        JsonNode country = catalog.country(String.valueOf(countryName));
        if (rate == null || country == null) {
            return Result.failed(rate == null ? "Unknown currency" : "Unknown country");
        }
        // Destination prices come back unconverted, with the currency's rate alongside.
        return Result.ok(Map.of("price", country.get("prices"), "currenciesRate", rate));
    }

    private Result editRoaming(User me, ObjectNode roamingNumber) {
        // The countryName field holds the ISO code that keys the entry and is checked against the
        // catalog.
        String iso = roamingNumber == null ? "" : roamingNumber.path("countryName").asText();
        JsonNode country = catalog.country(iso);
        String number = digits(roamingNumber == null ? null : roamingNumber.path("roamingNumber").asText());
        if (country == null || number.isEmpty()) {
            return Result.failed("Invalid roaming number");
        }
        ObjectNode old = me.roaming.get(iso);
        ObjectNode entry = StandInServer.JSON.createObjectNode();
        // Editing a country's entry keeps its id and active flag; a new entry takes the next id
        // and starts inactive.
        entry.put("id", old == null ? nextId++ : old.get("id").asLong());
        entry.put("roamingNumber", number);
        entry.put("zangiId", me.number);
        // The country's phone code as a number.
        entry.put("countryId", country.get("code").asInt());
        entry.put("countryName", iso);
        entry.put("active", old != null && old.get("active").asBoolean());
        me.roaming.put(iso, entry);
        return Result.ok("OK");
    }

    private Result setRoamingActive(User me, String iso) {
        // Activating one country deactivates every other; an empty iso deactivates all. A missing
        // parameter becomes "null", which must then be a stored key.
        if (!iso.isEmpty() && !me.roaming.containsKey(iso)) {
            return Result.failed("No roaming number for this country");
        }
        me.roaming.forEach((country, entry) -> entry.put("active", country.equals(iso)));
        return Result.ok("OK");
    }

    private static int parseId(String id) {
        // Example: "pack-12" gives 12. An id with no digits, or with more than nine, gives -1, so
        // parseInt never meets a value too large for an int.
        String digits = digits(id);
        return digits.isEmpty() || digits.length() > 9 ? -1 : Integer.parseInt(digits);
    }

    /** A pack as the app's StickerListItem reads it, priced in the user's currency. */
    private ObjectNode stickerItem(JsonNode pack, User me, String baseUrl) {
        // A deep copy, so removing tabs and setting fields leaves the catalog unchanged.
        ObjectNode item = pack.deepCopy();
        item.remove("tabs");
        // With nobody signed in, prices are shown in USD and purchased is false.
        String currency = me == null ? "USD" : me.currency;
        item.put("price", catalog.inCurrency(new BigDecimal(pack.get("price").asText()), currency, 2).toPlainString());
        item.put("purchased", me != null && me.stickers.contains(pack.get("stickerPackageId").asInt()));
        // Points at the path that stickerFile serves for this pack.
        item.put("url", baseUrl + "/stickers/" + pack.get("stickerPackageId").asInt() + "/");
        return item;
    }

    private Result packages(String tab, User me, String baseUrl) {
        List<ObjectNode> items = new ArrayList<>();
        for (JsonNode pack : catalog.stickers.get("packs")) {
            // The tab matches by text: tabs ["new","top"] with tab "top" contain "\"top\"", so the
            // pack is listed; a null tab lists every pack.
            if (tab == null || pack.get("tabs").toString().contains("\"" + tab + "\"")) {
                items.add(stickerItem(pack, me, baseUrl));
            }
        }
        return Result.ok(Map.of("banners", catalog.stickers.get("banners"), "tabInfo", catalog.stickers.get("tabs"), "stickers", items));
    }

    private Result stickerPackage(String id, User me, String baseUrl) {
        JsonNode pack = catalog.pack(parseId(id));
        return pack == null ? Result.failed("Unknown sticker package") : Result.ok(stickerItem(pack, me, baseUrl));
    }

    /** Paid from the balance: SUCCESS with true when bought (or already owned or free), false when unpaid. */
    private Result buySticker(User me, String id) {
        JsonNode pack = catalog.pack(parseId(id));
        if (pack == null) {
            return Result.failed("Unknown sticker package");
        }
        int packId = pack.get("stickerPackageId").asInt();
        // Free or already owned packs are granted without charge.
        if (pack.get("free").asBoolean() || me.stickers.contains(packId)) {
            me.stickers.add(packId);
            return Result.ok(true);
        }
        BigDecimal price = new BigDecimal(pack.get("price").asText());
        if (me.balance.compareTo(price) < 0) {
            // Lack of credit is a successful answer whose body is false, carrying the message.
            return new Result(true, false, "Not enough credit");
        }
        // The catalog price is taken unconverted, in the same unit as the balance.
        me.balance = me.balance.subtract(price);
        me.stickers.add(packId);
        return Result.ok(true);
    }

    /** Sharing a pack grants it to the user who shared. */
    private Result shareSticker(User user, String id) {
        JsonNode pack = catalog.pack(parseId(id));
        // The user comes from the username parameter, not the session; an unknown user or pack
        // fails.
        if (user == null || pack == null) {
            return Result.failed(user == null ? "Please log in." : "Unknown sticker package");
        }
        user.stickers.add(pack.get("stickerPackageId").asInt());
        return Result.ok(true);
    }

    /** Minutes mined since the number was verified (at the promotion's rate per hour, up to its limit), plus bonuses. */
    private double freeMinutes(User me) {
        JsonNode promotion = catalog.accounts.get("promotion");
        // An unverified account mines nothing. Example: miningCoef 2 and miningLimit 30 after 5
        // hours give min(30, 10) = 10 minutes, and bonuses are added on top of the limit.
        double hours = me.verified ? (System.currentTimeMillis() - me.verifiedAt) / 3600000.0 : 0;
        return Math.min(promotion.get("miningLimit").asDouble(), hours * promotion.get("miningCoef").asDouble()) + me.bonusMinutes;
    }

    synchronized void addMissedCall(String to, String from) {
        // A call to a number with no account is dropped; the caller is stored as digits with no
        // alias.
        User callee = users.get(digits(to));
        if (callee != null) {
            Map<String, Object> call = new LinkedHashMap<>();
            call.put("from", digits(from));
            call.put("alias", null);
            call.put("time", System.currentTimeMillis());
            callee.missedCalls.add(call);
        }
    }

    /**
     * A sticker file under /stickers/<key>/<file>: the key starts with the pack id (then a user's number,
     * a screen density or nothing); <id>.zip holds the stickers and is given only for a free or bought pack.
     */
    synchronized byte[] stickerFile(String path, StandInServer.Request req) {
        // key is the first path segment and file the last; a path with a single segment is both.
        String key = path.split("/")[0];
        String file = path.substring(path.lastIndexOf('/') + 1);
        JsonNode pack = null;
        User owner = users.get(digits(req.user));
        boolean ownerInKey = false;
        // Among packs whose id starts the key, one whose rest of the key is an account number is
        // preferred, and that account becomes the owner in place of the requester; otherwise the
        // longest id wins. Example: packs 1 and 12 with key "12" pick 12; with key "1155501020"
        // and an account 155501020, pack 1 is picked for that account even if a pack 11 exists.
        for (JsonNode candidate : catalog.stickers.get("packs")) {
            String id = candidate.get("stickerPackageId").asText();
            User keyUser = key.startsWith(id) ? users.get(key.substring(id.length())) : null;
            if (key.startsWith(id) && (pack == null || keyUser != null
                    || (!ownerInKey && id.length() > pack.get("stickerPackageId").asText().length()))) {
                pack = candidate;
                ownerInKey = keyUser != null;
                owner = keyUser != null ? keyUser : owner;
            }
        }
        // No matching pack, or a path ending in "/", gives null.
        if (pack == null || file.isEmpty()) {
            return null;
        }
        if (file.endsWith(".zip")) {
            // The zip goes only to a free pack or to an owner who holds it; any other file name
            // gets a placeholder image for the path.
            boolean paid = pack.get("free").asBoolean() || (owner != null && owner.stickers.contains(pack.get("stickerPackageId").asInt()));
            return paid ? catalog.packZip(pack) : null;
        }
        return Catalog.placeholderPng(path);
    }
}
