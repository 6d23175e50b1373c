package com.zalrebex.zangi.core.model.block.number;

/** A blocked number: its normalized form (id), the number as the server lists it and an extra field. */
public class ZangiBlockNumber {

    private String id;
    private String blockedNumber;
    private String blockedExField;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBlockedNumber() {
        return blockedNumber;
    }

    public void setBlockedNumber(String blockedNumber) {
        this.blockedNumber = blockedNumber;
    }

    public String getBlockedExField() {
        return blockedExField;
    }

    public void setBlockedExField(String blockedExField) {
        this.blockedExField = blockedExField;
    }
}
