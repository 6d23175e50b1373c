/*
 * Carries a request to show or hide the connecting toast across a Parcel. The nested enum constant
 * travels by its name: writeToParcel writes it and the creator restores it with valueOf. Renaming
 * a constant therefore changes what gets written, and a name that does not match makes valueOf
 * throw.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;

/** Shows or hides the "connecting" toast; broadcast as ACTION_TOAST_EVENT. */
public class ZangiToastEventArgs extends ZangiEventArgs {

    public static final String ACTION_TOAST_EVENT = "com.zalrebex.wizzy.ACTION_TOAST_EVENT";

    public enum ToastEventType {
        OPEN_CONNECTING_TOAST,
        CLOSE_CONNECTING_TOAST
    }

    private final ToastEventType eventType;

    public ZangiToastEventArgs(ToastEventType eventType) {
        this.eventType = eventType;
    }

    public static final Creator<ZangiToastEventArgs> CREATOR = new Creator<ZangiToastEventArgs>() {
        @Override
        public ZangiToastEventArgs createFromParcel(Parcel in) {
            // Must read in the order writeToParcel writes, which is a single string.
            return new ZangiToastEventArgs(ToastEventType.valueOf(in.readString()));
        }

        @Override
        public ZangiToastEventArgs[] newArray(int size) {
            return new ZangiToastEventArgs[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventType.name());
    }

    public ToastEventType getEventType() {
        return eventType;
    }
}
