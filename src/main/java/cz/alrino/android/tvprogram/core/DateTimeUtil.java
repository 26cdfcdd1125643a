/*
 * Converts program times between the Prague zone used by the XML feed and the device zone, and
 * formats dates, times and day labels for display. parseXmlDateTime and convertToXmlDateTime are
 * the two directions of that conversion, built on convertXmlTimeToLocalTime and
 * convertLocalTimeToXmlTime. Day offsets come from getOffsetBetweenTwoDates, and the program day
 * starts at 05:00, so getDate and isToday treat early-morning hours as part of the previous day.
 */
package cz.alrino.android.tvprogram.core;

import android.text.format.Time;

import cz.alrino.android.tvprogram.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil {
	/**
	 * Read once when the class loads, so a later change of the device time zone is not seen.
	 */
	public static final String localTimeZone = TimeZone.getDefault().getID();

	public static void convertXmlTimeToLocalTime(Time time) {
		// A Time already in the Prague zone is converted in place; for any other zone the work is
		// done on a copy and the caller's object stays unchanged.
		if(!time.timezone.equals("Europe/Prague")) {
			final Time tempTime = new Time("Europe/Prague");
			tempTime.set(time);
			tempTime.normalize(true); // force not dst
			time = tempTime;
		}
		time.switchTimezone(localTimeZone);
	}

	public static void convertLocalTimeToXmlTime(Time time) {
		// The fields are relabelled as local without being shifted, and switchTimezone then moves
		// them to Prague wall-clock time.
		time.timezone = localTimeZone;
		time.switchTimezone("Europe/Prague");
	}

	public static String toDateWithoutYear(Date d) {
		// Removes a four-digit year with any whitespace or slash before it, then trailing spaces,
		// commas, slashes and dashes, then leading spaces, dots, commas and dashes. A medium date
		// ending in ", " plus a year thus loses the year and the comma.
		return DateFormat.getDateInstance(DateFormat.MEDIUM)
						.format(d)
						.replaceFirst("[\\s/]*\\d{4}", "")
						.replaceFirst("[ ,/-]+$","")
						.replaceFirst("^[ \\.,-]+", "")
				;
	}

	public static String toDateWithoutYear(Time t) {
		return toDateWithoutYear(new Date(t.toMillis(true)));
	}

	/**
	 * Returns time in the user's time format, padded with a leading zero
	 */
	public static String formatTime(Time t) {
		String tmpTimeLabel = android.text.format.DateFormat.getTimeFormat(Core.getInstance().getApplicationContext()).format(t.toMillis(true));
		// Pads to at least five characters, so "9:05" becomes "09:05"; intern makes repeated
		// labels share one string.
		return (((tmpTimeLabel.length() < 5) ? "0" : "") + tmpTimeLabel).intern();
	}

	/**
	 * Returns time in the user's time format, padded with a leading zero
	 */
	public static String formatTime(Date d) {
		return formatTime(d.getTime());
	}

	/**
	 * Returns time in the user's time format, padded with a leading zero
	 */
	public static String formatTime(long timeInMillis) {
		String tmpTimeLabel = android.text.format.DateFormat.getTimeFormat(Core.getInstance().getApplicationContext()).format(timeInMillis);
		return (((tmpTimeLabel.length() < 5) ? "0" : "") + tmpTimeLabel).intern();
	}

	public static String getDayInWeekName(int relativeNumberOfDay, Date d) {
		// Offsets -1, 0 and 1 get localized words; any other offset gets the full weekday name in
		// the default locale.
		if (relativeNumberOfDay == 0) {
			return Core.getInstance().getApplicationContext().getString(R.string.day_today);
		} else if (relativeNumberOfDay == -1) {
			return Core.getInstance().getApplicationContext().getString(R.string.day_yesterday);
		} else if (relativeNumberOfDay == 1) {
			return Core.getInstance().getApplicationContext().getString(R.string.day_tomorrow);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault()); // the day of the week spelled out completely
			return sdf.format(d);
		}
	}

	public static String getDayInWeekName(Date d) {
		Time t = new Time();
		t.set(d.getTime());
		return getDayInWeekName(t);
	}

	public static String getDayInWeekName(Time t) {
		int days = getOffsetFromTodayInDays(t);
		return getDayInWeekName(days, new Date(t.toMillis(true)));
	}

	public static int getOffsetFromTodayInDays(Time time) {
		Time today = new Time();
		today.setToNow();

		return getOffsetBetweenTwoDates(today, time);
	}

	public static int getOffsetBetweenTwoDates(Time today, Time otherDay) {
		Time otherDayTmp = new Time(otherDay);
		otherDayTmp.hour = 0;
		otherDayTmp.minute = 0;
		otherDayTmp.second = 0;

		Time todayTmp = new Time(today);
		todayTmp.hour = 0;
		todayTmp.minute = 0;
		todayTmp.second = 0;

		// Both times are set to midnight, and half a day is added away from zero before the
		// truncating division, so 23- or 25-hour days round to whole days. For example, a 23-hour
		// gap gives (23+12)/24 = 1, and -25 hours gives (-25-12)/24 = -1.
		long diff = otherDayTmp.toMillis(false) - todayTmp.toMillis(false);
		diff += (diff >= 0) ? (12 * 60 * 60 * 1000) : -(12 * 60 * 60 * 1000);
		return (int) (diff / (24 * 60 * 60 * 1000));
	}

	// Return true if time is today or next night but still time before 5 hours
	public static boolean isToday(Time t) {
		Time today = new Time();
		today.setToNow();

		int offset = getOffsetBetweenTwoDates(today, t);
		// An offset of -1 counts as today while it is before 05:00, so at 02:00 a show on the
		// previous calendar date is still treated as today.
		return (offset == 0) || (offset == -1 && today.hour < 5);
	}

	public static long parseXmlDateTime (final String datetimeFromXml) throws ParseException {
		Time t = new Time("Europe/Prague");
		// The formatter is a shared static instance, and locking it keeps concurrent parses from
		// corrupting each other.
		synchronized (Constants.formatterXML) {
			t.set(Constants.formatterXML.parse(datetimeFromXml).getTime());
		}

		// convert from Prague time to local time
		convertXmlTimeToLocalTime(t);

		return t.toMillis(false);
	}

	public static String convertToXmlDateTime(Date date) {
		return convertToXmlDateTime(date.getTime());
	}

	public static String convertToXmlDateTime(long timeInMillis) {
		Time t = new Time();
		t.set(timeInMillis);
		convertLocalTimeToXmlTime(t);

		// Produces the same "yyyy-MM-dd HH:mm:ss" shape that formatterXML parses.
		return t.format("%Y-%m-%d %H:%M:%S");
	}

	public static CharSequence getHumanReadableDate(int dayOffset) {
		final Time t = getDate(dayOffset);
		String humanReadable = toDateWithoutYear(t);


		return getDayInWeekName(t) + ", " + humanReadable;
	}

	public static Time getDate(int dayOffset) {
		Time t = new Time();
		t.setToNow();
		// Before 05:00 the program day is still the previous one, so at 03:00 an offset of 0 gives
		// yesterday's midnight; normalize handles a monthDay that falls outside the month.
		t.monthDay += dayOffset + (t.hour < 5 ? -1 : 0);
		t.hour = 0;
		t.minute = 0;
		t.second = 0;
		t.normalize(true);

		return t;
	}
}
