/*
 * Reads feature flags and texts from Firebase Remote Config, with local defaults for the flags
 * until a fetched config is active. load fetches, activates the result, and on a real change sends
 * R.id.msg_remote_config_activated through GlobalHandlerService so other code can reread values.
 * The getters read whatever values are active when they are called, and log them. The recording
 * checks combine the remote flag with the user setting from Config.
 */
package cz.alrino.android.tvprogram.service;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.ProjectApp;
import cz.alrino.android.util.DateTimeUtils;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.interfaces.IService;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RemoteConfig implements IService {

    private static final long FETCH_INTERVAL_RELEASE_S = TimeUnit.HOURS.toSeconds(1);
    /**
     * Equals 5 seconds; used both as the minimum fetch interval and the cache expiration for debug
     * builds.
     */
    private static final long FETCH_INTERVAL_DEBUG_S = TimeUnit.SECONDS.toSeconds(5);

    private final FirebaseRemoteConfig mFirebaseRemoteConfig;
    private final Context mContext;

    public RemoteConfig(Context context) {
        mContext = context;
        // Defaults apply until a fetched config is activated; the recording hint keys have no
        // default, so Firebase returns an empty string for them.
        Map<String, Object> defaultPropertiesMap = new HashMap<>();
        defaultPropertiesMap.put("open_update_check", true);
        defaultPropertiesMap.put("use_exo_player", true);
        defaultPropertiesMap.put("rating_min_runs", 0);
        defaultPropertiesMap.put("lepsitv_recordings_enabled", false);

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaultsAsync(defaultPropertiesMap);

        FirebaseRemoteConfigSettings.Builder settingBuilder = new FirebaseRemoteConfigSettings.Builder();
        if (ProjectApp.isDebugBuild()) { // unlock fast config eval for debug
            settingBuilder.setMinimumFetchIntervalInSeconds(FETCH_INTERVAL_DEBUG_S);
        }
        mFirebaseRemoteConfig.setConfigSettingsAsync(settingBuilder.build());
    }

    public void load() {
        DebugLog.d("RemoteConfig.load()");
        // Cached values younger than the interval (5 s debug, 3600 s release) are returned without
        // a network fetch.
        mFirebaseRemoteConfig.fetch(ProjectApp.isDebugBuild() ? FETCH_INTERVAL_DEBUG_S : FETCH_INTERVAL_RELEASE_S)
                .addOnCompleteListener(task -> {
                    DebugLog.d("RemoteConfig.load() - " + (task.isSuccessful() ? "SUCCESS" : "FAILED: " + task.getException()));
                    // A throttled fetch only logs when throttling ends; nothing retries it here.
                    if (task.getException() != null && task.getException() instanceof FirebaseRemoteConfigFetchThrottledException) {
                        long throttleEndTimeMillis = ((FirebaseRemoteConfigFetchThrottledException) task.getException()).getThrottleEndTimeMillis();
                        DebugLog.d("RemoteConfig.load() - throttle end time: " + DateTimeUtils.formatTime(mContext, throttleEndTimeMillis));
                    }

                    if (task.isSuccessful()) {
                        mFirebaseRemoteConfig.activate()
                                .addOnSuccessListener(activated -> {
                                    // activated is false when the fetched values were already
                                    // active, so listeners are told only about a real change.
                                    if (activated) {
                                        DebugLog.d("RemoteConfig.load() - activated fetched config activated");
                                        // resource id of the "config updated" handler message
                                        SL.get(GlobalHandlerService.class).sendEmptyMessage(R.id.msg_remote_config_activated);
                                        if (ProjectApp.isDebugBuild()) {
                                            // Called only to log the new flag value; the result is
                                            // discarded.
                                            isOpenUpdateCheckActive();
                                        }
                                    }
                                });
                    }
                });
    }

    public boolean isOpenUpdateCheckActive() {
        boolean isActive = mFirebaseRemoteConfig.getBoolean("open_update_check");
        DebugLog.d("RemoteConfig.isOpenUpdateCheckActive() - " + isActive);
        return isActive;
    }

    public int getMinimalRunCountForRatingHint() {
        long runCount = mFirebaseRemoteConfig.getLong("rating_min_runs");
        DebugLog.d("RemoteConfig.getMinimalRunCountForRatingHint() - " + runCount);
        // Narrowing cast: only values within int range come through unchanged.
        return (int) runCount;
    }

    public CharSequence getRecordingsHint() {
        // Returns null for a missing or empty value so callers can hide the hint.
        if (TextUtils.isEmpty(mFirebaseRemoteConfig.getString("lepsitv_recordings_hint"))) {
            return null;
        }
        // The remote value is parsed as HTML, so its markup becomes spans in the returned text.
        Spanned message = Html.fromHtml(mFirebaseRemoteConfig.getString("lepsitv_recordings_hint"));
        DebugLog.d("RemoteConfig.getRecordingsHint() - " + message);
        return message;
    }

    public String getRecordingsHintUrl() {
        if (TextUtils.isEmpty(mFirebaseRemoteConfig.getString("lepsitv_recordings_hint_url"))) {
            return null;
        }
        String url = mFirebaseRemoteConfig.getString("lepsitv_recordings_hint_url");
        DebugLog.d("RemoteConfig.getRecordingsHintUrl() - " + url);
        return url;
    }

    /**
     * Requires the remote flag, the user's own setting in Config and system support;
     * isRecordingAllowed skips the user setting.
     */
    public boolean isRecordingEnabled() {
        boolean enabled = mFirebaseRemoteConfig.getBoolean("lepsitv_recordings_enabled")
                && SL.get(Config.class).isLepsiTVEnabledByUser()
                && isRecordinSupportedOnSystem();
        DebugLog.d("RemoteConfig.isRecordingEnabled() - " + enabled);
        return enabled;
    }

    public boolean isRecordingAllowed() {
        boolean enabled = mFirebaseRemoteConfig.getBoolean("lepsitv_recordings_enabled")
                && isRecordinSupportedOnSystem();
        DebugLog.d("RemoteConfig.isRecordingAllowed() - " + enabled);
        return enabled;
    }

    private boolean isRecordinSupportedOnSystem() {
        // Returns true unconditionally, so both recording checks depend only on their other
        // conditions.
        return true;
    }
}
