package com.zalrebex.zangi.core.model.http;

/** One destination of a country (an operator or line kind), its number prefix and its price. */
public class CountryPricesListItem {

    private String code;
    private String destination;
    private double price;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
