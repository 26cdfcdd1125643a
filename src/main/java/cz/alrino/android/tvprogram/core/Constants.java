/*
 * Shared date formatters and font scale factors. The full-timestamp XML formatter reads Prague
 * time, the SQL formatter uses UTC, and the date-only formatter keeps the device zone.
 * SimpleDateFormat instances are not thread-safe, so callers synchronize on them.
 */
package cz.alrino.android.tvprogram.core;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Constants {
	public static final SimpleDateFormat formatterXML = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	public static final SimpleDateFormat formatterDateOnlyXML = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public static final SimpleDateFormat formatterSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	public static final float [] FONT_SCALE_FACTORS = {0.85f, 1.0f, 1.2f, 1.4f};

	static {
		formatterSQL.setTimeZone(TimeZone.getTimeZone("UTC"));
		formatterXML.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));
	}

}
