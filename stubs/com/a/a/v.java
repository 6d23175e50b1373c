// Stand-in for the crash-reporting SDK's entry class (obfuscated as com.a.a.v): a(Context, String) starts it with an
// API key, a(boolean) switches its log capture, a(int) sets how many log lines a report carries, a(String, x) logs
// an event. Nothing is reported: it only keeps these settings.
package com.a.a;

import android.content.Context;

public final class v {

    private static Context context;
    private static String apiKey;
    private static boolean logging;
    private static int logLines;

    public static void a(Context ctx, String key) {
        context = ctx;
        apiKey = key;
    }

    public static void a(boolean enabled) {
        logging = enabled;
    }

    public static void a(int lines) {
        logLines = lines;
    }

    public static void a(String event, x level) {
    }
}
