/*
 * Carries a single RegistrationEventType across a Parcel. writeToParcel writes the constant's name
 * and the creator reads it back with valueOf, so both ends must share the enum. An unknown or
 * missing name makes valueOf throw instead of giving a default.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;

/** A change of the login to the chat and call server, broadcast as ACTION_REGISTRATION_CHANGED. */
public class ZangiRegistrationEventArgs extends ZangiEventArgs {

    private final RegistrationEventType eventType;

    public ZangiRegistrationEventArgs(RegistrationEventType eventType) {
        this.eventType = eventType;
    }

    public static final Creator<ZangiRegistrationEventArgs> CREATOR = new Creator<ZangiRegistrationEventArgs>() {
        @Override
        public ZangiRegistrationEventArgs createFromParcel(Parcel in) {
            // Reads exactly the one string that writeToParcel writes; adding fields means changing
            // both in the same order.
            return new ZangiRegistrationEventArgs(RegistrationEventType.valueOf(in.readString()));
        }

        @Override
        public ZangiRegistrationEventArgs[] newArray(int size) {
            return new ZangiRegistrationEventArgs[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventType.name());
    }

    public RegistrationEventType getEventType() {
        return eventType;
    }
}
