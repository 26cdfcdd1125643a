package cz.alrino.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class IntentUtils {

	/**
	 * This app's store page: the store app when installed, otherwise the web page.
	 */
	public static void openPlayStore(Context context) {
		final String pkg = context.getPackageName();
		try {
			start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
		} catch (ActivityNotFoundException e) {
			openBrowser(context, "https://play.google.com/store/apps/details?id=" + pkg);
		}
	}

	public static void openSettingsForApp(Context context, String packageName) {
		start(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, UriUtils.createUriFromApp(packageName)));
	}

	public static void openBrowser(Context context, String url) {
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	// a context that is no activity (e.g. the application) needs a new task
	private static void start(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
