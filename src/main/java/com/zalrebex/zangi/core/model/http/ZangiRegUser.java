/*
 * Holds a registration check result: whether a user is registered, whether the balance is enough,
 * and a details string.
 */
package com.zalrebex.zangi.core.model.http;

public class ZangiRegUser {
    private Boolean isRegistered;
    private Boolean hasEnoughBalance;
    private String details;

    /**
     * Leaves all three fields null, so both flags read null rather than false until set.
     */
    public ZangiRegUser() {
    }

    /**
     * Stores the three values as given; null flags are accepted.
     */
    public ZangiRegUser(Boolean isRegistered, Boolean hasEnoughBalance, String details) {
        this.isRegistered = isRegistered;
        this.hasEnoughBalance = hasEnoughBalance;
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public Boolean getHasEnoughBalance() {
        return hasEnoughBalance;
    }

    public void setHasEnoughBalance(Boolean hasEnoughBalance) {
        this.hasEnoughBalance = hasEnoughBalance;
    }

    public Boolean getIsRegistered() {
        return isRegistered;
    }

    public void setIsRegistered(Boolean isRegistered) {
        this.isRegistered = isRegistered;
    }
}
