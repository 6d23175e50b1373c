package com.zalrebex.zangi.core.signal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What the server tells about a call in its INFO event: whether the peer is reached inside the
 * app, and the number the call goes to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallInfo {

    private boolean internal;
    private String callNumber;

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }
}
