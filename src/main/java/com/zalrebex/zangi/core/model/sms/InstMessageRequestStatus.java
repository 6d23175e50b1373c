package com.zalrebex.zangi.core.model.sms;

/** A request about one user (status or typing): {"jid": jid}. */
public class InstMessageRequestStatus {

    private final String jid;

    public InstMessageRequestStatus(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
