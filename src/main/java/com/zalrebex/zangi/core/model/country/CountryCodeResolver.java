package com.zalrebex.zangi.core.model.country;

import com.zalrebex.zangi.core.storage.CountryRegistry;

/** Finds the ISO code of a country from its English name, as the rates lists name countries. */
public class CountryCodeResolver {

    private static final CountryCodeResolver INSTANCE = new CountryCodeResolver();

    private CountryCodeResolver() {
    }

    public static CountryCodeResolver getInstance() {
        return INSTANCE;
    }

    /** The ISO code of the named country (case ignored), or null for an unknown name. */
    public String getCountryCode(String countryName) {
        if (countryName == null) {
            return null;
        }
        String wanted = countryName.trim();
        for (Country country : CountryRegistry.countries) {
            if (country.getName().equalsIgnoreCase(wanted)) {
                return country.getIso();
            }
        }
        return null;
    }
}
