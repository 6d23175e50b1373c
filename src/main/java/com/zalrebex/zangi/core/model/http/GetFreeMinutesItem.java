/*
 * Carries one entry of an id, a country and a count, all kept as strings, and orders entries
 * alphabetically by country, ignoring case.
 */
package com.zalrebex.zangi.core.model.http;

public class GetFreeMinutesItem implements Comparable<GetFreeMinutesItem> {
    private String id = null;
    private String country = null;
    private String count = null;

    /**
     * Sorting a list of these orders it by country, with "armenia" and "Armenia" comparing equal;
     * a null country on either side throws NullPointerException.
     */
    @Override
    public int compareTo(GetFreeMinutesItem r) {
        return this.getCountry().compareToIgnoreCase(r.getCountry());
    }

    /**
     * Get count
     * @return count
     **/
    public String getCount() {
        return count;
    }

    /**
     * Get country
     * @return country
     **/
    public String getCountry() {
        return country;
    }

    /**
     * Get id
     * @return id
     **/
    public String getId() {
        return id;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setId(String id) {
        this.id = id;
    }
}
