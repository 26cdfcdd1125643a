// Stand-in for Google Play's SplitCompat (com.google.android.play:core): gives a context the code
// and resources of installed splits. Every module is inside the one APK here, so nothing is to add.
package com.google.android.play.core.splitcompat;

import android.content.Context;

public class SplitCompat {
	public static boolean install(Context context) {
		return true;
	}

	public static boolean installActivity(Context context) {
		return true;
	}
}
