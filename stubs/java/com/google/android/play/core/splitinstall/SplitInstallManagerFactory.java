// Stand-in for Google Play's split delivery (com.google.android.play:core), an app-store service:
// creates the one SplitInstallManager of the process.
package com.google.android.play.core.splitinstall;

import android.content.Context;

public class SplitInstallManagerFactory {
	private static SplitInstallManager sManager;

	public static synchronized SplitInstallManager create(Context context) {
		if (sManager == null || sManager.context != context.getApplicationContext()) {
			sManager = new SplitInstallManager(context.getApplicationContext());
		}
		return sManager;
	}
}
