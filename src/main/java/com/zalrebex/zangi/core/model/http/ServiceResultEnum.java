/*
 * Maps the status strings "OK" and "FAILED" to SUCCESS and FAILED, and back through getResult.
 */
package com.zalrebex.zangi.core.model.http;

public enum ServiceResultEnum {
    SUCCESS("OK"),
    FAILED("FAILED");

    private String result;

    private ServiceResultEnum(String result) {
        this.result = result;
    }

    public String getResult() {
        return this.result;
    }

    /**
     * Scans every constant and compares case-insensitively, so "ok" returns SUCCESS; an unknown or
     * null string matches nothing and returns null.
     */
    public static ServiceResultEnum getStatus(String status) {

        for (ServiceResultEnum stss:
                ServiceResultEnum.values()) {
            if (stss.getResult().equalsIgnoreCase(status))
                return stss;
        }
        return null;
    }
}
