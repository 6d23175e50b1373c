package com.zalrebex.zangi.core.events;

import android.os.Parcelable;

/**
 * The base of the events the engine broadcasts. An event travels in its intent under one extra key,
 * which the code names EXTRA_ARGS, EXTRA_EVENT_ARGS and EVENT_ENTER_PARAM.
 */
public abstract class ZangiEventArgs implements Parcelable {

    public static final String EXTRA_ARGS = "com.zalrebex.wizzy.EVENT_ARGS";
    public static final String EXTRA_EVENT_ARGS = EXTRA_ARGS;
    public static final String EVENT_ENTER_PARAM = EXTRA_ARGS;

    @Override
    public int describeContents() {
        return 0;
    }
}
