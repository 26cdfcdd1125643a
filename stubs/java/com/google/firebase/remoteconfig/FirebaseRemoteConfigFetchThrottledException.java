// Stand-in for firebase-config's
// com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException (not served by any
// registry): a fetch refused by the server until the given time. With no server it never occurs.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigFetchThrottledException extends FirebaseRemoteConfigException {
	private final long mThrottleEndTimeMillis;

	public FirebaseRemoteConfigFetchThrottledException(long throttleEndTimeMillis) {
		super("Fetch was throttled.");
		mThrottleEndTimeMillis = throttleEndTimeMillis;
	}

	public long getThrottleEndTimeMillis() {
		return mThrottleEndTimeMillis;
	}
}
