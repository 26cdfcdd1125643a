// Stand-in for firebase-config's com.google.firebase.remoteconfig.FirebaseRemoteConfig (not served
// by any registry). It behaves as the real one does when no Remote Config server is reachable:
// every fetch fails, nothing is ever activated, and the getters serve the defaults the app set
// (a key without a default reads as "", false or 0).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
	private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
	private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

	private volatile Map<String, String> mDefaults = new HashMap<>();

	public static FirebaseRemoteConfig getInstance() {
		return sInstance;
	}

	public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
		Map<String, String> values = new HashMap<>();
		for (Map.Entry<String, Object> e : defaults.entrySet()) {
			values.put(e.getKey(), String.valueOf(e.getValue()));
		}
		mDefaults = values;
		return Tasks.forResult(null);
	}

	/** The settings hold the minimum fetch interval; with no server to fetch from it changes nothing. */
	public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
		return Tasks.forResult(null);
	}

	public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
		return Tasks.forException(new FirebaseRemoteConfigException("No Remote Config server is reachable"));
	}

	/** True when fetched values were made active; no fetch ever succeeds, so there are none. */
	public Task<Boolean> activate() {
		return Tasks.forResult(false);
	}

	public String getString(String key) {
		String value = mDefaults.get(key);
		return value == null ? "" : value;
	}

	public boolean getBoolean(String key) {
		return TRUE.matcher(getString(key)).matches();
	}

	public long getLong(String key) {
		try {
			return Long.parseLong(getString(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
