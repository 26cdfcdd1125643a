package eu.inmite.android.fw.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * Screen and view helpers.
 */
public final class UIUtils {

	private UIUtils() {}

	/** True for large and xlarge screens. */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int generateViewId() {
		return View.generateViewId();
	}

	public static int getPxFromDpi(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	/** The density bucket, e.g. "xhdpi". */
	public static String getScreenDensityAsString(Context context) {
		final int dpi = context.getResources().getDisplayMetrics().densityDpi;
		if (dpi <= DisplayMetrics.DENSITY_LOW) return "ldpi";
		if (dpi <= DisplayMetrics.DENSITY_MEDIUM) return "mdpi";
		if (dpi <= DisplayMetrics.DENSITY_HIGH) return "hdpi";
		if (dpi <= DisplayMetrics.DENSITY_XHIGH) return "xhdpi";
		if (dpi <= DisplayMetrics.DENSITY_XXHIGH) return "xxhdpi";
		return "xxxhdpi";
	}

	/** The screen size class, e.g. "normal". */
	public static String getScreenSizeAsString(Context context) {
		switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL: return "small";
			case Configuration.SCREENLAYOUT_SIZE_NORMAL: return "normal";
			case Configuration.SCREENLAYOUT_SIZE_LARGE: return "large";
			case Configuration.SCREENLAYOUT_SIZE_XLARGE: return "xlarge";
			default: return "undefined";
		}
	}
}
