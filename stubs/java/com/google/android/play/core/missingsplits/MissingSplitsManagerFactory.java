// Stand-in for Google Play's missing-splits check (com.google.android.play:core): an APK of this
// build holds all its splits, so the app is never disabled.
package com.google.android.play.core.missingsplits;

import android.content.Context;

public class MissingSplitsManagerFactory {
	public static MissingSplitsManager create(Context context) {
		return new MissingSplitsManager();
	}

	public static class MissingSplitsManager {
		public boolean disableAppIfMissingRequiredSplits() {
			return false;
		}
	}
}
