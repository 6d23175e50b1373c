package com.zalrebex.zangi.core.model.recent;

/**
 * What a missed-call notification shows: a title ("Missed call", or "Missed calls(n)" for several),
 * the caller's number and the names known for it.
 */
public class RecentCall {

    private String title = "Missed call";
    private String number;
    private String name;
    private String callerName;
    private String contactName;
    private String message;
    private String alias;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The number without its leading "+", or null when there is no number. */
    public String getNormalizedNumber() {
        if (number == null || number.length() == 0) {
            return null;
        }
        return number.startsWith("+") ? number.substring(1) : number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The name to show: the contact's, else the one the push named, else the caller's own; "" if none. */
    public String getDisplayName() {
        if (name != null) {
            return name;
        }
        if (contactName != null) {
            return contactName;
        }
        return callerName != null ? callerName : "";
    }
}
