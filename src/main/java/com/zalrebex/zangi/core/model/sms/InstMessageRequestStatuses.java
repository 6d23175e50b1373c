package com.zalrebex.zangi.core.model.sms;

import java.util.ArrayList;

/** A status request about several users: {"jids": [jid, ...]}. */
public class InstMessageRequestStatuses {

    private final ArrayList<String> jids;

    public InstMessageRequestStatuses(ArrayList<String> jids) {
        this.jids = jids;
    }

    public ArrayList<String> getJids() {
        return jids;
    }
}
