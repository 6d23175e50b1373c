package com.zalrebex.zangi.core.utils;

/**
 * Checks a number typed in a country's local form.
 */
public final class PhoneNumberValidator {

    private PhoneNumberValidator() {
    }

    /** The full international number (digits, no "+"), or null when the number is not valid. */
    public static String validate(String number, String countryCode) {
        return PhoneNumberUtils.normalizeNumber(number, countryCode);
    }
}
