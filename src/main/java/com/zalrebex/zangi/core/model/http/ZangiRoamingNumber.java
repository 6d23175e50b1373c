/*
 * Holds one roaming number entry with its id, number, user id, country id, country name and an
 * active flag. Equality and hashing use only the user id, the roaming number and the country id,
 * so entries that differ only in id, country name or active count as the same in sets and maps.
 */
package com.zalrebex.zangi.core.model.http;

public class ZangiRoamingNumber {
    private Long id;
    private String roamingNumber;
    private String zangiId;
    private int countryId;
    private String countryName;
    private Boolean active;

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRoamingNumber() {
        return roamingNumber;
    }

    public void setRoamingNumber(String roamingNumber) {
        this.roamingNumber = roamingNumber;
    }

    public String getZangiId() {
        return zangiId;
    }

    public void setZangiId(String zangiId) {
        this.zangiId = zangiId;
    }

    /**
     * Two entries are equal when countryId matches and roamingNumber and zangiId each match, where
     * two nulls count as matching.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets a subclass instance compare equal to a plain instance.
        if (!(o instanceof ZangiRoamingNumber)) return false;

        ZangiRoamingNumber that = (ZangiRoamingNumber) o;

        if (countryId != that.countryId) return false;
        if (roamingNumber != null ? !roamingNumber.equals(that.roamingNumber) : that.roamingNumber != null)
            return false;
        if (zangiId != null ? !zangiId.equals(that.zangiId) : that.zangiId != null) return false;

        return true;
    }

    /**
     * Uses the same three fields as equals, so equal entries always hash alike. With zangiId and
     * roamingNumber null and countryId 5, result is 0, then 31*0+0=0, then 31*0+5=5.
     */
    @Override
    public int hashCode() {
        int result = zangiId != null ? zangiId.hashCode() : 0;
        result = 31 * result + (roamingNumber != null ? roamingNumber.hashCode() : 0);
        result = 31 * result + countryId;
        return result;
    }


}
