/*
 * Reads Country rows from the countries table through the shared CountryDbHelper. Every look-up
 * goes through query, which returns matches ordered by title. first narrows a query to its first
 * match or null, and searchCountries matches on a name prefix.
 */
package com.zalrebex.zangi.core.storage;

import android.content.Context;
import android.database.Cursor;

import com.zalrebex.zangi.core.model.country.Country;

import java.util.ArrayList;
import java.util.List;

/**
 * Look-ups in the countries table of the common database.
 */
public class CountryStore {

    private final CountryDbHelper helper;

    public CountryStore(Context context) {
        helper = CountryDbHelper.getInstance(context);
    }

    private List<Country> query(String selection, String[] args) {
        List<Country> countries = new ArrayList<Country>();
        // Column indexes 0, 1 and 2 below follow this projection order of iso, title and code.
        Cursor c = helper.getReadableDatabase().query("countries", new String[]{"iso", "title", "code"},
                selection, args, null, null, "title");
        try {
            while (c.moveToNext()) {
                countries.add(new Country(c.getString(0), c.getString(1), c.getInt(2)));
            }
        } finally {
            // Closed in finally so the cursor is released even when reading a row throws.
            c.close();
        }
        return countries;
    }

    private Country first(String selection, String arg) {
        // A null argument returns null at once, without reaching the query.
        if (arg == null) {
            return null;
        }
        List<Country> countries = query(selection, new String[]{arg});
        return countries.isEmpty() ? null : countries.get(0);
    }

    public List<Country> getAllCountries() {
        return query(null, null);
    }

    public Country getCountryByIso(String iso) {
        // COLLATE NOCASE makes "us" match "US"; with several matches the first by title wins.
        return first("iso = ? COLLATE NOCASE", iso);
    }

    public Country getCountryByName(String name) {
        return first("title = ? COLLATE NOCASE", name);
    }

    /**
     * Countries whose name starts with the text, in any case.
     */
    public List<Country> searchCountries(String text) {
        // The text gets "%" appended unescaped, so "ger" matches "Germany", and a "%" or "_" in
        // the text acts as a wildcard.
        return query("title LIKE ?", new String[]{text + "%"});
    }
}
