/*
 * Bundles a list of per-country rate rows, a list of strings named top, and a currency code with
 * its numeric rate. The fields are package-private and the accessors store and return the given
 * references without copying.
 */
package com.zalrebex.zangi.core.model.http;

import java.util.List;

/**
 * RateRequestItem
 */

public class RateRequestItem {
    /**
     * Null until set; callers that read it should expect null when the data had no such list.
     */
    List<String> top;

    public List<String> getTop() {
        return top;
    }

    public void setTop(List<String> top) {
        this.top = top;
    }

    public String getCurrenciesCode() {
        return currenciesCode;
    }

    public void setCurrenciesCode(String currenciesCode) {
        this.currenciesCode = currenciesCode;
    }

    public List<RatesListItem> getCountries() {
        return countries;
    }

    public void setCountries(List<RatesListItem> countries) {
        this.countries = countries;
    }

    public double getCurrenciesRate() {
        return currenciesRate;
    }

    public void setCurrenciesRate(double currenciesRate) {
        this.currenciesRate = currenciesRate;
    }

    List<RatesListItem> countries;
    String currenciesCode;
    /**
     * Primitive, so it reads 0.0 when never set rather than null.
     */
    double currenciesRate;
}
