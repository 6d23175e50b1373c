package com.zalrebex.zangi.core.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Phone numbers and the user part of chat addresses. A normalized number is the full
 * international number as digits without "+" (for example "37477123456"); chat addresses are
 * that number followed by "@" and the chat domain.
 */
public final class PhoneNumberUtils {

    /** E.164 allows at most 15 digits; shorter than 7 is no full number in any country. */
    private static final int MIN_DIGITS = 7;
    private static final int MAX_DIGITS = 15;
    /** Shortest national part of a number that is already written with its country code. */
    private static final int MIN_NATIONAL_DIGITS = 8;
    private static final List<String> LANGUAGES = Arrays.asList("en", "ru");

    private PhoneNumberUtils() {
    }

    /**
     * The normalized number, or null when the text is no valid number. A number written without
     * "+" or "00" is taken as local to countryCode: a leading trunk "0" is dropped and the country
     * code put in front, unless the number already starts with that code followed by a full
     * national number.
     */
    public static String normalizeNumber(String number, String countryCode) {
        if (number == null) {
            return null;
        }
        String text = number.trim();
        if (!text.matches("\\+?[0-9 ()./-]+")) {
            return null;
        }
        boolean international = text.startsWith("+");
        String digits = text.replaceAll("[^0-9]", "");
        if (!international && digits.startsWith("00")) {
            digits = digits.substring(2);
            international = true;
        }
        String cc = countryCode == null ? "" : countryCode.replaceAll("[^0-9]", "");
        if (!international && cc.length() > 0) {
            if (digits.startsWith("0")) {
                digits = cc + digits.replaceFirst("^0+", "");
            } else if (!digits.startsWith(cc) || digits.length() - cc.length() < MIN_NATIONAL_DIGITS) {
                digits = cc + digits;
            }
        }
        if (digits.length() < MIN_DIGITS || digits.length() > MAX_DIGITS || digits.startsWith("0")) {
            return null;
        }
        return digits;
    }

    public static String formatNumber(String number, String countryCode) {
        return normalizeNumber(number, countryCode);
    }

    public static String normalize(String number, String countryCode) {
        return normalizeNumber(number, countryCode);
    }

    public static String toPureNumber(String number, String countryCode) {
        return normalizeNumber(number, countryCode);
    }

    /** The number as typed with everything but the digits and a leading "+" removed. */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return null;
        }
        String text = number.trim();
        return (text.startsWith("+") ? "+" : "") + text.replaceAll("[^0-9]", "");
    }

    /** The user part of a chat address: "37477123456@host/res" gives "37477123456". */
    public static String extractUsername(String jid) {
        if (jid == null) {
            return null;
        }
        int end = jid.indexOf('@');
        if (end < 0) {
            end = jid.indexOf('/');
        }
        return end < 0 ? jid : jid.substring(0, end);
    }

    /** The language the app offers content in for a device language, English when not offered. */
    public static String getLanguageCode(String language) {
        return language != null && LANGUAGES.contains(language.toLowerCase()) ? language.toLowerCase() : "en";
    }
}
