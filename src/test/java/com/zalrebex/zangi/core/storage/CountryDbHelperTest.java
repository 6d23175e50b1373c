/*
 * Checks the countries table that CountryDbHelper provides, looking rows up by ISO code and by
 * dialling code, and checks how CountryCodeResolver maps country names to ISO codes. find returns
 * the first matching row ordered by iso, together with the number of rows that matched.
 */
package com.zalrebex.zangi.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.country.CountryCodeResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CountryDbHelperTest {

    /**
     * Returns iso, title and code of the first match, with the match count as a string in the
     * fourth slot; an empty result fails the test, naming the clause and argument in the message.
     */
    private static String[] find(SQLiteDatabase db, String where, String arg) {
        Cursor c = db.query("countries", new String[]{"iso", "title", "code"}, where, new String[]{arg}, null, null, "iso");
        try {
            assertTrue("no country for " + where + " " + arg, c.moveToFirst());
            return new String[]{c.getString(0), c.getString(1), c.getString(2), String.valueOf(c.getCount())};
        } finally {
            c.close();
        }
    }

    @Test
    public void findsCountriesByIsoAndByDialingCode() {
        SQLiteDatabase db = CountryDbHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
        String[] am = find(db, "iso = ?", "AM");
        assertEquals("Armenia", am[1]);
        assertEquals("374", am[2]);
        assertEquals("DE", find(db, "code = ?", "49")[0]);
        // Several countries share code 1; ordered by iso, CA comes first, and at least two rows
        // must match.
        String[] nanp = find(db, "code = ?", "1");
        assertEquals("CA", nanp[0]);
        assertTrue(Integer.parseInt(nanp[3]) >= 2);
        // The four-digit code 1876 has a row of its own, so it finds JM rather than the code 1
        // group.
        assertEquals("JM", find(db, "code = ?", "1876")[0]);
        assertTrue(CountryRegistry.countries.size() > 230);

        // Name matching ignores case, as "france" shows, and an unknown name gives null rather
        // than a default.
        assertEquals("FR", CountryCodeResolver.getInstance().getCountryCode("france"));
        assertEquals("GB", CountryCodeResolver.getInstance().getCountryCode("United Kingdom"));
        assertNull(CountryCodeResolver.getInstance().getCountryCode("Atlantis"));
    }
}
