package com.zalrebex.zangi.core.model.contact;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The server's answer to a contacts import or diff: the contacts and the server time of this sync
 * ("syncTyme", so spelt on the wire).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiContactsSet {

    private List<ZangiContact> contacts;
    private long syncTyme;

    public List<ZangiContact> getContacts() {
        return contacts;
    }

    public void setContacts(List<ZangiContact> contacts) {
        this.contacts = contacts;
    }

    public long getSyncTyme() {
        return syncTyme;
    }

    public void setSyncTyme(long syncTyme) {
        this.syncTyme = syncTyme;
    }
}
