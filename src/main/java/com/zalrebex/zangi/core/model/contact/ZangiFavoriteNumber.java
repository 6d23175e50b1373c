/*
 * Holds one favorite number with its contact's ext id and name, and orders favorites by name
 * ignoring case, then by number.
 */
package com.zalrebex.zangi.core.model.contact;

/** A favorite: one number of a contact. Favorites sort by contact name, then by number. */
public class ZangiFavoriteNumber implements Comparable<ZangiFavoriteNumber> {

    private Long contactExtId;
    private String contactName;
    private String number;

    public ZangiFavoriteNumber(Long contactExtId, String contactName, String number) {
        this.contactExtId = contactExtId;
        this.contactName = contactName;
        this.number = number;
    }

    public Long getContactExtId() {
        return contactExtId;
    }

    public String getContactName() {
        return contactName;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public int compareTo(ZangiFavoriteNumber other) {
        // Null names count as empty, so nameless favorites sort before named ones.
        String a = contactName != null ? contactName : "";
        String b = other.contactName != null ? other.contactName : "";
        int byName = a.compareToIgnoreCase(b);
        if (byName != 0) {
            return byName;
        }
        String n1 = number != null ? number : "";
        String n2 = other.number != null ? other.number : "";
        // Numbers compare by char values and contactExtId plays no part, so "Ann"/"5" and
        // "ann"/"3" order by number ("3" first), and equal name and number compare as 0 even for
        // different contacts.
        return n1.compareTo(n2);
    }
}
