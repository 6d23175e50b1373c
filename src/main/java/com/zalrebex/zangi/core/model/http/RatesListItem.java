/*
 * Holds one rate row: a description, a phone code and two double values named lendline and mobile.
 * Accessors only store and return values, with no checks.
 */
package com.zalrebex.zangi.core.model.http;

public class RatesListItem {

    String description;
    /**
     * Both doubles read 0.0 when never set, which cannot be told apart from a real zero rate.
     */
    double lendline;
    double mobile;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getLendline() {
        return lendline;
    }

    public void setLendline(double lendline) {
        this.lendline = lendline;
    }

    public double getMobile() {
        return mobile;
    }

    public void setMobile(double mobile) {
        this.mobile = mobile;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    String phoneCode;
}
