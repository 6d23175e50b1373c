package com.zalrebex.standin.server;

import java.util.ArrayList;
import java.util.List;

/** What the stand-in server keeps for a user, as the app's tests read it (and a missed call they leave). */
public final class ServerState {
    private ServerState() {
    }

    private static AppServices.User user(StandInServer server, String number) {
        return server.api.user(number);
    }

    /** The numbers (or ids) of the contacts the user's last addtofavorite2 requests sent. */
    public static List<String> favourites(StandInServer server, String number) {
        synchronized (server.api) {
            return new ArrayList<>(user(server, number).favourites.keySet());
        }
    }

    public static List<String> blocked(StandInServer server, String number) {
        synchronized (server.api) {
            return new ArrayList<>(user(server, number).blocked);
        }
    }

    public static String pushId(StandInServer server, String number) {
        synchronized (server.api) {
            return user(server, number).pushId;
        }
    }

    public static String setting(StandInServer server, String number, String key) {
        synchronized (server.api) {
            return user(server, number).settings.get(key);
        }
    }

    /** A call from the given number that the user did not answer, as the server records it. */
    public static void missedCall(StandInServer server, String to, String from) {
        server.api.addMissedCall(to, from);
    }
}
