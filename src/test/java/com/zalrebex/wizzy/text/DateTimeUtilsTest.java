/*
 * Checks how DateTimeUtils phrases past times, comparing against strings built here with
 * SimpleDateFormat in the default locale and time zone, so the expected text follows the machine
 * running the test. Reference times are the current clock minus whole 24 hour days.
 */
package com.zalrebex.wizzy.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {

    /**
     * One day is 86 400 000 ms; the L suffix makes the constant long, so daysAgo's multiplication
     * is done in long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static Calendar daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        // Because DAY is long, days * DAY is long too: 40 days is 3 456 000 000 ms, which would
        // overflow an int.
        cal.setTimeInMillis(System.currentTimeMillis() - days * DAY);
        return cal;
    }

    private static String time(Calendar cal) {
        return new SimpleDateFormat("HH:mm").format(cal.getTime());
    }

    private static String date(Calendar cal) {
        return new SimpleDateFormat("dd/MM/yy").format(cal.getTime());
    }

    @Test
    public void lastSeenNamesTheDayAndTime() {
        Calendar now = daysAgo(0);
        assertEquals("last seen today at " + time(now), DateTimeUtils.formatLastOnline(now));
        Calendar yesterday = daysAgo(1);
        assertEquals("last seen yesterday at " + time(yesterday), DateTimeUtils.formatLastOnline(yesterday));
        // Ten days back expects the date together with the time, while forty days back expects the
        // date alone, so the cut-off lies between those two ages.
        Calendar lastWeek = daysAgo(10);
        assertEquals("last seen on " + date(lastWeek) + " at " + time(lastWeek), DateTimeUtils.formatLastOnline(lastWeek));
        Calendar longAgo = daysAgo(40);
        assertEquals("last seen on " + date(longAgo), DateTimeUtils.formatLastOnline(longAgo));
    }

    @Test
    public void messageDatesAndCallDurations() {
        long now = System.currentTimeMillis();
        assertEquals("Today", DateTimeUtils.formatRelativeTime(now));
        assertEquals("Yesterday", DateTimeUtils.formatRelativeTime(now - DAY));
        Calendar threeDaysAgo = daysAgo(3);
        // Three days back expects the full weekday name, formatted in US English whatever the
        // default locale is.
        assertEquals(new SimpleDateFormat("EEEE", Locale.US).format(threeDaysAgo.getTime()),
                DateTimeUtils.formatRelativeTime(threeDaysAgo.getTimeInMillis()));
        assertEquals(new SimpleDateFormat("dd.MM.yy").format(now - 10 * DAY), DateTimeUtils.formatRelativeTime(now - 10 * DAY));
        // 3 725 000 ms is 3725 s, or 1 h 2 min 5 s, shown as 01:02:05; 65 000 ms has no hours, so
        // it is shown as minutes and seconds, 01:05.
        assertEquals("01:02:05", DateTimeUtils.formatDuration(3725000));
        assertEquals("01:05", DateTimeUtils.formatDuration(65000));
    }
}
