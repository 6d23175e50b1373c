/*
 * Holds what every call session shares: its lifecycle State, media type, the peer's number, local
 * and remote hold flags, start time and the SessionInfo.Status of the link to the peer. Subclasses
 * supply the wrapper, whose session id serves as the id, and decide isActive, the recent-call
 * entry and compareTo for the raw Comparable. State and connection status are separate fields, and
 * notifyStateChanged derives the second from the first.
 */
package com.zalrebex.zangi.core.signal;

import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.model.recent.ZangiRecentItem;
import com.zalrebex.zangi.core.wrapper.CallWrapperExtended;

/**
 * What every call session holds: its state, media type, numbers, hold flags and the state of the
 * connection to the peer. The id is the wrapper's session id.
 */
public abstract class BaseCallSession implements Comparable {

    /**
     * Only IN_CALL and TERMINATED move the connection status, and only when notifyStateChanged is
     * called.
     */
    public enum State {
        NONE,
        INCOMING,
        IN_PROGRESS,
        IN_CALL,
        TERMINATED
    }

    protected State state = State.NONE;
    protected MediaType mediaType;
    /**
     * Starts as CONNECTING and stays there until notifyStateChanged sees IN_CALL or TERMINATED.
     */
    protected SessionInfo.Status connectionState = SessionInfo.Status.CONNECTING;
    protected boolean videoEnabled;
    protected boolean videoRequested;
    private boolean outgoing;
    private boolean held;
    private boolean remoteHeld;
    private String phoneNumber;
    private String fromNumber;
    private String toNumber;
    /**
     * Set by the caller through setStartElapsed and returned unchanged by getStartTime; 0 until
     * set.
     */
    private long startElapsed;

    protected abstract CallWrapperExtended getWrapperBase();

    public abstract boolean isActive();

    public abstract ZangiRecentItem getRecentCall();

    public String getId() {
        // Asks the subclass's wrapper on every call, so the wrapper must exist before the id is
        // read.
        return getWrapperBase().getSessionId();
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        // Leaves connectionState alone; a caller that wants the connection to follow must also
        // call notifyStateChanged.
        this.state = state;
    }

    // The connection follows the call: up in a call, down once it ends.
    protected void notifyStateChanged(BaseCallSession session) {
        // NONE, INCOMING and IN_PROGRESS keep the status as it was, so a CONNECTED session set
        // back to IN_PROGRESS still reads CONNECTED.
        if (session.state == State.IN_CALL) {
            session.connectionState = SessionInfo.Status.CONNECTED;
        } else if (session.state == State.TERMINATED) {
            session.connectionState = SessionInfo.Status.TERMINATED;
        }
    }

    public SessionInfo.Status getConnectionState() {
        return connectionState;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setStartElapsed(long startElapsed) {
        this.startElapsed = startElapsed;
    }

    public long getStartTime() {
        return startElapsed;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    /**
     * The peer's number.
     */
    public String getCallerId() {
        // Reads the same field as getPhoneNumber.
        return phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setFromNumber(String fromNumber) {
        this.fromNumber = fromNumber;
    }

    public void setToNumber(String toNumber) {
        this.toNumber = toNumber;
    }

    public boolean isHeld() {
        return held;
    }

    public void setHeld(boolean held) {
        this.held = held;
    }

    public boolean isRemoteHeld() {
        return remoteHeld;
    }

    public void setRemoteHeld(boolean remoteHeld) {
        this.remoteHeld = remoteHeld;
    }

    // Ends the session's media before it leaves the session map.
    public void cleanup() {
        // Only the state changes here; connectionState follows once notifyStateChanged is called
        // with this session.
        setState(State.TERMINATED);
    }
}
