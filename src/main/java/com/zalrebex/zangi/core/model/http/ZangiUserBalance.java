/*
 * Holds a user's balance as a BigDecimal along with its currency code.
 */
package com.zalrebex.zangi.core.model.http;

import java.math.BigDecimal;

public class ZangiUserBalance {

    /**
     * BigDecimal keeps the exact decimal amount; it is null until set.
     */
    private BigDecimal balance;
    private String currencyCode;

    public ZangiUserBalance() {
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

}
