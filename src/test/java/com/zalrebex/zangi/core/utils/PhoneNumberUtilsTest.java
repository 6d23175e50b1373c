/*
 * Checks that PhoneNumberUtils.normalizeNumber, given a default country code, reduces local,
 * national and international spellings of one number to digits with the country code in front. It
 * also checks that input which is no phone number gives null. PhoneNumberValidator and
 * extractUsername are checked alongside.
 */
package com.zalrebex.zangi.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PhoneNumberUtilsTest {

    @Test
    public void normalizesLocalAndInternationalFormsToOneNumber() {
        // Separators and the leading 0 are dropped and 374 is put in front; when the input starts
        // with + or 00, the default code given is ignored.
        assertEquals("37477123456", PhoneNumberUtils.normalizeNumber("077 12-34-56", "374"));
        assertEquals("37477123456", PhoneNumberUtils.normalizeNumber("77123456", "374"));
        assertEquals("37477123456", PhoneNumberUtils.normalizeNumber("+374 (77) 123456", "1"));
        assertEquals("37477123456", PhoneNumberUtils.normalizeNumber("0037477123456", "7"));
        assertEquals("37477123456", PhoneNumberUtils.normalizeNumber("37477123456", "374"));
        // extractUsername keeps only the part before @, dropping both the domain and the /res
        // suffix.
        assertEquals("37477123456", PhoneNumberUtils.extractUsername("37477123456@msg.chat.example/res"));
    }

    @Test
    public void rejectsWhatIsNoPhoneNumber() {
        assertNull(PhoneNumberUtils.normalizeNumber(null, "374"));
        assertNull(PhoneNumberUtils.normalizeNumber("12", ""));
        assertNull(PhoneNumberUtils.normalizeNumber("call me", "374"));
        // Sixteen digits after the + are rejected as too long.
        assertNull(PhoneNumberUtils.normalizeNumber("+1234567890123456", "1"));
        assertEquals("37491123456", PhoneNumberValidator.validate("91123456", "374"));
        // A letter inside the number makes validation fail, returning null.
        assertNull(PhoneNumberValidator.validate("91 12a", "374"));
    }
}
