// Stand-in for firebase-config's com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings (not
// served by any registry): the minimum fetch interval, 12 hours unless set.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
	private final long mMinimumFetchIntervalInSeconds;

	private FirebaseRemoteConfigSettings(Builder builder) {
		mMinimumFetchIntervalInSeconds = builder.mMinimumFetchIntervalInSeconds;
	}

	public static class Builder {
		private long mMinimumFetchIntervalInSeconds = 12 * 60 * 60;

		public Builder setMinimumFetchIntervalInSeconds(long seconds) {
			mMinimumFetchIntervalInSeconds = seconds;
			return this;
		}

		public FirebaseRemoteConfigSettings build() {
			return new FirebaseRemoteConfigSettings(this);
		}
	}
}
