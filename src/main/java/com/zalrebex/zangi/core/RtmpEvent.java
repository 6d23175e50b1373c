/*
 * Holds the details of one call event, built either locally from a ready RtmpEventType or from raw
 * values with a numeric event code. The first constructor marks the event local and leaves display
 * name, stun address, settings, call type and bData unset; the second marks it not local and
 * decodes the code through RtmpEventType.fromCode. Apart from callType, the fields change only
 * when getCallNumber trims the number.
 */
package com.zalrebex.zangi.core;

import java.io.Serializable;

public class RtmpEvent implements Serializable {

    private String messageType;
    private String callNumber;
    private String displayName;
    private String callId;
    private String publishName;
    private String playName;
    private boolean bData;
    private boolean local;
    private RtmpEventType eventType;
    private String stunIp;
    private String settings;
    private String callType;

    public RtmpEvent(String messageType, String callNumber, String callId, String publishName,
                     String playName, RtmpEventType eventType) {
        this.messageType = messageType;
        this.callNumber = callNumber;
        this.callId = callId;
        this.publishName = publishName;
        this.playName = playName;
        this.eventType = eventType;
        this.local = true;
    }

    public RtmpEvent(String messageType, String callNumber, String displayName, String callId, String publishName, String playName, String stunIp, String settings,
                     String callType, boolean bData, int eventType) {
        super();
        this.messageType = messageType;
        this.callNumber = callNumber;
        this.displayName = displayName;
        this.callId = callId;
        this.publishName = publishName;
        this.playName = playName;
        this.stunIp = stunIp;
        this.bData = bData;
        this.eventType = RtmpEventType.fromCode(eventType);
        this.local = false;
        this.settings = settings;
        this.callType = callType;
    }

    public String getCallId() {
        return callId;
    }

    /**
     * Strips a SIP URI down to its user part and stores the result back, so later calls return the
     * short form: "sip:1001@host" gives "1001", "sip:1001" gives "1001", and null or numbers
     * without the prefix are returned unchanged.
     */
    public String getCallNumber() {
        if (callNumber != null && callNumber.startsWith("sip:")) {
            int index = callNumber.indexOf("@");
            callNumber = index >= 0 ? callNumber.substring(4, index) : callNumber.substring(4);
        }
        return callNumber;
    }

    public String getCallType() {
        return callType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public RtmpEventType getEventType() {
        return eventType;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getPlayName() {
        return playName;
    }

    public String getPublishName() {
        return publishName;
    }

    public String getSettings() {
        return settings;
    }

    public String getStunIp() {
        return stunIp;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isbData() {
        return bData;
    }

    /**
     * The only setter; callType is the one field a caller can change after construction.
     */
    public void setCallType(String callType) {
        this.callType = callType;
    }
}
