package cz.alrino.android.util;

import android.content.Context;

import java.util.Date;

/**
 * Localized date and time texts. The variants with a Context follow the device's date and 12/24
 * hour settings.
 */
public class DateTimeUtils {

	public static String formatDate(long millis) {
		return formatDate(new Date(millis));
	}

	public static String formatDate(Date date) {
		return java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(date);
	}

	public static String formatDate(Context context, long millis) {
		return android.text.format.DateFormat.getDateFormat(context).format(new Date(millis));
	}

	public static String formatTime(Context context, long millis) {
		return formatTime(context, new Date(millis));
	}

	public static String formatTime(Context context, Date date) {
		return android.text.format.DateFormat.getTimeFormat(context).format(date);
	}
}
