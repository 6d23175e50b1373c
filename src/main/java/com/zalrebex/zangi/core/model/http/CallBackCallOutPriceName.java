package com.zalrebex.zangi.core.model.http;

/**
 * The price of calling a number: its country and dialing code, the currency, and the per-minute
 * price of a direct call out and of a callback.
 */
public class CallBackCallOutPriceName {

    private String countryName;
    private String phoneCode;
    private String currencyCode;
    private CallPrice outCall;
    private CallPrice callBack;

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public CallPrice getOutCall() {
        return outCall;
    }

    public void setOutCall(CallPrice outCall) {
        this.outCall = outCall;
    }

    public CallPrice getCallBack() {
        return callBack;
    }

    public void setCallBack(CallPrice callBack) {
        this.callBack = callBack;
    }

    /** A per-minute price. */
    public static class CallPrice {

        private double price;

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }
    }
}
