package com.google.android.play.core.missingsplits;

/** Stand-in for Play Core's MissingSplitsManager: see MissingSplitsManagerFactory. */
public interface MissingSplitsManager {

	/** @return true when required splits are missing and the app was disabled */
	boolean disableAppIfMissingRequiredSplits();
}
