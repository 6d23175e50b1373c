package com.zalrebex.zangi.core.model.http;

import java.util.List;

/** The prices of the destinations of one country and the rate of the asked currency. */
public class CountryPriceItem {

    private List<CountryPricesListItem> price;
    private double currenciesRate;

    public List<CountryPricesListItem> getPrice() {
        return price;
    }

    public void setPrice(List<CountryPricesListItem> price) {
        this.price = price;
    }

    public double getCurrenciesRate() {
        return currenciesRate;
    }

    public void setCurrenciesRate(double currenciesRate) {
        this.currenciesRate = currenciesRate;
    }
}
