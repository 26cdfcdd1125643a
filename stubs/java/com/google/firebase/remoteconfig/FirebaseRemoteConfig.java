// Stand-in for firebase-config's com.google.firebase.remoteconfig.FirebaseRemoteConfig (not served
// by any registry). The values set for the project on the Remote Config side are the data file
// remote_config.properties (stubs/remoteconfig, on the classpath): fetch reads them, activate makes
// them active (true when that changed something), and the getters serve the active values first,
// then the defaults the app set (a key with neither reads as "", false or 0).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
	private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
	private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

	private volatile Map<String, String> mDefaults = new HashMap<>();
	private volatile Map<String, String> mFetched;
	private volatile Map<String, String> mActive = new HashMap<>();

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

	/** The settings hold the minimum fetch interval; every fetch reads the values anew, so it changes nothing. */
	public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
		return Tasks.forResult(null);
	}

	public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
		try (InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("/remote_config.properties")) {
			if (in == null) {
				return Tasks.forException(new FirebaseRemoteConfigException("No Remote Config values are set for the project"));
			}
			Properties values = new Properties();
			values.load(in);
			Map<String, String> fetched = new HashMap<>();
			for (String key : values.stringPropertyNames()) {
				fetched.put(key, values.getProperty(key));
			}
			mFetched = fetched;
			return Tasks.forResult(null);
		} catch (Exception e) {
			return Tasks.forException(new FirebaseRemoteConfigException("Fetch failed: " + e));
		}
	}

	/** True when the fetched values were not active before. */
	public Task<Boolean> activate() {
		Map<String, String> fetched = mFetched;
		if (fetched == null || fetched.equals(mActive)) {
			return Tasks.forResult(false);
		}
		mActive = fetched;
		return Tasks.forResult(true);
	}

	public String getString(String key) {
		String value = mActive.containsKey(key) ? mActive.get(key) : mDefaults.get(key);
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
