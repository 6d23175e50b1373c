package com.zalrebex.zangi.core.services.types;

/**
 * Where call audio goes; the value is what the native audio router takes.
 */
public enum MediaRoutingType {
    ROUTING_EARPIECE(0),
    ROUTING_SPEAKER(1),
    ROUTING_HEADSET_HARDWARE_CONNECTED(2),
    ROUTING_BLUETOOTH(3);

    private final int value;

    MediaRoutingType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
