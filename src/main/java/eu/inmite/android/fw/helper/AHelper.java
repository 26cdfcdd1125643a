/*
 * Forwards user properties to Firebase Analytics and, when ProjectApp reports error reporting
 * initialized, also to Crashlytics custom keys, with a verbose log line per call.
 */
package eu.inmite.android.fw.helper;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.core.ProjectApp;

/**
 * Proxy to Firebase Analytics and Crashlytics.
 */
public class AHelper {

	static private boolean sEnabled = false;

	static private Context sContext = null;

	public static void init(Context context) {
		sEnabled = true;
		sContext = context;
	}

	public static void setUserProperty(String name, String value) {
		DebugLog.v("AHelper.setUserProperty(" + name + "," + value + ")");
		FirebaseAnalytics.getInstance(ProjectApp.getInstance()).setUserProperty(name, value);

		// Crashlytics is only touched after this check passes; analytics gets the property
		// regardless.
		if (ProjectApp.isErrorReportingInitialized()) {
			FirebaseCrashlytics.getInstance().setCustomKey(name, value);
		}
	}

	/**
	 * Analytics takes string property values, so the number is converted with String.valueOf,
	 * while Crashlytics receives it as a long.
	 */
	public static void setUserProperty(String name, long value) {
		DebugLog.v("AHelper.setUserProperty(" + name + "," + value + ")");
		FirebaseAnalytics.getInstance(ProjectApp.getInstance()).setUserProperty(name, String.valueOf(value));

		if (ProjectApp.isErrorReportingInitialized()) {
			FirebaseCrashlytics.getInstance().setCustomKey(name, value);
		}
	}

	public static void sendEvent(String category, String action, String label, Long value) {
	}

	public static void sendEvent(String category, String action, String label, int value) {
		// Casting to long keeps this call from resolving to itself: the int overload cannot take a
		// long, so the value is boxed and the Long overload is picked.
		sendEvent(category, action, label, (long) value);
	}

	public static void sendTiming(String category, long value, String name, String label) {
	}

	public static void sendView(String screenName) {
	}

	public static void sendException(String description, boolean isFatal) {
	}

	public static void activityStart(Activity activity) {
	}

	public static void activityStop(Activity activity) {
	}
}
