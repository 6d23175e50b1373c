/*
 * Turns timestamps and durations into text for the user: relative day labels, "last online"
 * phrases, times of day that follow the system 12/24-hour setting, long dates and clock-style
 * durations. Localized words come from the app's string resources. Day comparisons use isSameDay
 * and sharedCalendar, inherited from BaseDateUtils. Each formatting call builds its own
 * SimpleDateFormat in the default locale.
 */
package com.zalrebex.wizzy.text;

import android.content.Context;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.ZangiMainApplication;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.utils.BaseDateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTimeUtils extends BaseDateUtils {
	/** Standard short date and time format for current locale */
	static final DateFormat defaultFormat = DateFormat.getInstance();

	/** Date/Time formatter for medium length date and time format */
	static final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance();

	/** Standard medium length time format for current locale */
	static final DateFormat timeFormat = DateFormat.getTimeInstance();

	/**
	 * Returns the localized "yesterday" word; formatLastOnline lower-cases it inside its yesterday
	 * phrase.
	 */
	public static String getYesterday() {

		return ZangiMainApplication.getContext().getResources()
				.getString(R.string.day_yesterday);
	}

	/**
	 * A time from zero up to just under six days in the past (86,400,000 ms × 6 = 518,400,000 ms)
	 * becomes "today", "yesterday" or a weekday name. Future times and anything older fall through
	 * to dd.MM.yy. For example, a time three days ago matches neither today nor yesterday, so it
	 * gets its weekday name.
	 */
	public static String formatRelativeTime(long time) {
		long now = System.currentTimeMillis();

		String dateStr = "";
		Calendar cal = new GregorianCalendar();
		cal.setTime(new Date(time));
		Calendar cal2 = new GregorianCalendar();
		// "Yesterday" is taken as the calendar day of the instant exactly 24 hours before now.
		cal2.setTime(new Date(now - (60 * 60 * 24 * 1000)));

		Calendar today = Calendar.getInstance();
		if ((now - time >= 0)
				&& (now - time < ((60 * 60 * 24 * 1000) * (60 - 54)))) {
			// getDayName reads the weekday from the inherited sharedCalendar, so it must hold the
			// input time before that branch runs.
			sharedCalendar.setTimeInMillis(time);

			if (isSameDay(cal, today)) {
				dateStr = ZangiMainApplication.getContext().getResources()
						.getString(R.string.day_today);
			} else {
				if (isSameDay(cal, cal2)) {
					dateStr = ZangiMainApplication.getContext().getResources()
							.getString(R.string.day_yesterday);
				} else {
					// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching the cases in
					// getDayName.
					int day = sharedCalendar.get(Calendar.DAY_OF_WEEK);
					dateStr = getDayName(sharedCalendar, day);
				}
			}
		} else {
			// A future time also lands here, because now - time is then negative.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
			dateStr = sdf.format(cal.getTime());
		}
		return dateStr;
	}

	/**
	 * Format a time of day in either 12 or 24 hour format based on the current
	 * user settings.
	 * 
	 * @param time
	 *            UTC time in milliseconds
	 * @param context
	 *            a Context of the calling activity or application
	 * @return time of day formatted in either 12 or 24 hour with no date
	 */
	public static String formatTimeOfDay12Or24(long time, Context context) {
		Date date = new Date(time);
		SimpleDateFormat sdf = null;
		String timeFormatString = android.provider.Settings.System.getString(
				context.getContentResolver(),
				android.provider.Settings.System.TIME_12_24);
		// A missing setting (null) falls back to 24-hour format with seconds. Only the exact value
		// "12" selects hh:mm a.
		if (timeFormatString != null && timeFormatString.equals("12")) {
			sdf = new SimpleDateFormat("hh:mm a");
		} else {
			sdf = new SimpleDateFormat("HH:mm:ss");
		}
		return sdf.format(date);
	}

	/**
	 * Picks one of four phrases, each built from the last_online_today string. On the same day it
	 * adds at_ and the time. On yesterday's date it adds the lower-cased yesterday word, at and
	 * the time. At 30 days or more back it adds on and a dd/MM/yy date. Otherwise it adds on, the
	 * date, at and the time. The time format follows the system 12/24-hour setting, without
	 * seconds.
	 */
	public static String formatLastOnline(Calendar cal) {
		Calendar now = Calendar.getInstance();

		SimpleDateFormat stampdayFormatter = new SimpleDateFormat("dd/MM/yy");

		SimpleDateFormat stamptimeFormatter = null;
		String timeFormatString = android.provider.Settings.System.getString(
				ZangiApplication.getContext().getContentResolver(),
				android.provider.Settings.System.TIME_12_24);
		if (timeFormatString != null && timeFormatString.equals("12")) {
			stamptimeFormatter = new SimpleDateFormat("hh:mm a");
		} else {
			stamptimeFormatter = new SimpleDateFormat("HH:mm");
		}

		Calendar cal2 = new GregorianCalendar();
		cal2.setTime(new Date(now.getTimeInMillis()
				- (60 * 60 * 24 * 1000)));

		if (isSameDay(cal, now)) {
			return String.format("%s %s %s", ZangiMainApplication.getContext()
							.getResources()
							.getString(R.string.last_online_today),
							ZangiMainApplication.getContext().getResources()
							.getString(R.string.at_),
							stamptimeFormatter.format(cal.getTime()));

		} else if (isSameDay(cal, cal2)) {
			return String.format("%s %s %s %s", ZangiMainApplication
							.getContext().getResources()
							.getString(R.string.last_online_today),
							getYesterday().toLowerCase(),
							ZangiMainApplication.getContext().getResources()
							.getString(R.string.at),
							stamptimeFormatter.format(cal.getTime()));
		} else {
			// The L suffix keeps this in long arithmetic, because 86,400,000 × 30 = 2,592,000,000,
			// which exceeds the int maximum of 2,147,483,647.
			if (now.getTime().getTime() - cal.getTime().getTime() >= (60 * 60 * 24 * 1000L)
					* 30) {
				return String
						.format("%s %s %s",
								ZangiMainApplication
										.getContext()
										.getResources()
										.getString(
												R.string.last_online_today),
								ZangiMainApplication.getContext()
										.getResources()
										.getString(R.string.on),
								stampdayFormatter.format(cal.getTime()));
			} else {
				return String
						.format("%s %s %s %s %s",
								ZangiMainApplication
										.getContext()
										.getResources()
										.getString(
												R.string.last_online_today),
								ZangiMainApplication.getContext()
										.getResources()
										.getString(R.string.on),
								stampdayFormatter.format(cal.getTime()),
								ZangiMainApplication.getContext()
										.getResources()
										.getString(R.string.at),
								stamptimeFormatter.format(cal.getTime()));
			}
		}
	}

	/**
	 * Maps a Calendar DAY_OF_WEEK value to its localized name. Any value outside 1 to 7 returns an
	 * empty string.
	 */
	public static String getDayName(Calendar calendar, int day) {
		String dayName = "";

		switch (day) {
		case 1:
			dayName = ZangiMainApplication.getContext().getResources()
					.getString(R.string.day_sunday);
			break;
		case 2:
			dayName = ZangiMainApplication.getContext().getResources()
					.getString(R.string.day_monday);
			break;
		case 3:
			dayName = ZangiMainApplication.getContext().getResources()
					.getString(R.string.day_tuesday);
			break;
		case 4:
			dayName = ZangiMainApplication.getContext().getResources()
					.getString(R.string.day_wednesday);
			break;
		case 5:
			dayName = ZangiMainApplication.getContext().getResources()
					.getString(R.string.day_thursday);
			break;
		case 6:
			dayName = ZangiMainApplication.getContext().getResources()
					.getString(R.string.day_friday);
			break;
		case 7:
			dayName = ZangiMainApplication.getContext().getResources()
					.getString(R.string.day_saturday);
			break;

		default:
			break;
		}
		return dayName;
	}

	public static String formatLongDate(long time) {

		Date d = new Date(time);
		// Shows the full month name in the default locale, for example "March 05, 2020" style.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
		return sdf.format(d);
	}

	/**
	 * Same setting check as formatTimeOfDay12Or24, but the 24-hour branch here omits seconds.
	 */
	public static String formatTimeOfDay(long time, Context context) {
		Date date = new Date(time);
		SimpleDateFormat sdf = null;
		String timeFormatString = android.provider.Settings.System.getString(
				context.getContentResolver(),
				android.provider.Settings.System.TIME_12_24);
		if (timeFormatString != null && timeFormatString.equals("12")) {
			sdf = new SimpleDateFormat("hh:mm a");
		} else {
			sdf = new SimpleDateFormat("HH:mm");
		}
		return sdf.format(date);
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds, padding each to two digits. Hours are
	 * shown only when nonzero. For example, 3,725,000 ms is 3725 s, giving 1 h, 2 min and 5 s, so
	 * "01:02:05". Likewise 65,000 ms gives "01:05". Hours are not capped, so 100 hours prints as
	 * "100:00:00".
	 */
	public static String formatDuration(long time) {
		long secondsLong = time / 1000;
		int seconds = (int) (secondsLong % 60);
		int minutes = (int) ((secondsLong % 3600) / 60);
		int hours = (int) (secondsLong / 3600);

		String secondsString = Integer.toString(seconds);
		String minutesString = Integer.toString(minutes);
		String hoursString = Integer.toString(hours);

		for (int i = 0; i < 2; i++) {
			if (secondsString.length() < 2) {
				secondsString = "0" + secondsString;
			}

			if (minutesString.length() < 2) {
				minutesString = "0" + minutesString;
			}

			if (hoursString.length() < 2) {
				hoursString = "0" + hoursString;
			}
		}

		if (hours > 0) {
			return hoursString + ":" + minutesString + ":" + secondsString;
		} else {
			return minutesString + ":" + secondsString;
		}
	}
}
