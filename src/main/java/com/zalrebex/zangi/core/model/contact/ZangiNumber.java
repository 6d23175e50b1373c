package com.zalrebex.zangi.core.model.contact;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A phone number of a contact: as written on the phone, in E.164 form, its label (home, mobile...),
 * whether it belongs to an app user and whether it is a favorite. Numbers compare by their E.164
 * form when both have one, else by the number as written.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiNumber implements Comparable<ZangiNumber> {

    private String number;
    private String e164Number;
    private String label;
    private boolean zangi;
    private boolean favorite;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getE164Number() {
        return e164Number;
    }

    public void setE164Number(String e164Number) {
        this.e164Number = e164Number;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isZangi() {
        return zangi;
    }

    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public int compareTo(ZangiNumber other) {
        if (e164Number != null && other.e164Number != null) {
            return e164Number.compareTo(other.e164Number);
        }
        String a = number != null ? number : "";
        String b = other.number != null ? other.number : "";
        return a.compareTo(b);
    }
}
