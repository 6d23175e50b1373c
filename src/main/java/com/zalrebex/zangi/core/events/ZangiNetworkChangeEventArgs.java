/*
 * Signals a network change with no data of its own: the broadcast action carries the meaning.
 * writeToParcel writes nothing and the creator builds a new instance without reading, so both
 * sides stay matched.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;

/** Tells that the network connection changed; broadcast as ACTION_NETWORK_CHANGED. */
public class ZangiNetworkChangeEventArgs extends ZangiEventArgs {

    /**
     * The action string receivers register for; the event object itself holds nothing.
     */
    public static final String ACTION_NETWORK_CHANGED = "com.zalrebex.wizzy.ACTION_NETWORK_CHANGED";

    public ZangiNetworkChangeEventArgs() {
    }

    public static final Creator<ZangiNetworkChangeEventArgs> CREATOR = new Creator<ZangiNetworkChangeEventArgs>() {
        @Override
        public ZangiNetworkChangeEventArgs createFromParcel(Parcel in) {
            return new ZangiNetworkChangeEventArgs();
        }

        @Override
        public ZangiNetworkChangeEventArgs[] newArray(int size) {
            return new ZangiNetworkChangeEventArgs[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
