package com.google.android.play.core.missingsplits;

import android.content.Context;

/**
 * Stand-in for Play Core's MissingSplitsManagerFactory (com.google.android.play:core 1.x, not served).
 * The app here is one APK that holds all its splits, so its manager never finds one missing.
 */
public final class MissingSplitsManagerFactory {

	private MissingSplitsManagerFactory() {
	}

	public static MissingSplitsManager create(Context context) {
		return () -> false;
	}
}
