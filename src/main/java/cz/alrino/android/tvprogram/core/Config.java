/*
 * Reads and writes the app's settings in the package's default-named SharedPreferences file, the
 * same file name AppBackupAgent registers for backup. The constructor prepares that file: it sets
 * a notification sound when none is stored, records the first-run time once, and moves the old
 * boolean dark-theme key to the string theme key. Getters supply defaults when a key is missing.
 * Several numeric settings are stored as strings and parsed on read, so a non-numeric value makes
 * them throw NumberFormatException. Writes use apply(), so they are visible to later reads in this
 * process at once and reach disk later.
 */
package cz.alrino.android.tvprogram.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.model.Channel;
import cz.alrino.android.tvprogram.model.ProgramTypeEnum;
import cz.alrino.android.tvprogram.notification.FavoriteProgramNotificationManager;
import cz.alrino.android.util.StringUtil;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.interfaces.IService;
import eu.inmite.android.fw.utils.UIUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Simple helper class used to set and get application specific preferences,
 * such as last used channel, last update ETC
 */
public class Config implements IService {

    private final Context mContext;
    private SharedPreferences mPrefs;

    public Config(Context c) {
        // The "_preferences" name matches the file AppBackupAgent backs up, so every value kept
        // here is part of the backup.
        mPrefs = c.getSharedPreferences(c.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        mContext = c;
        SharedPreferences.Editor edit = mPrefs.edit();

        // The getter may itself replace and save an invalid stored URI, so this branch runs only
        // when no value exists at all.
        if (getCurrentNotificationSoundUri() == null) {
            setCurrentNotificationSoundUri(Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        if (getFirstRunTimestamp() == 0) {
            // Applied at once on the shared editor. The later apply() commits the theme migration
            // and the removal.
            edit.putLong("first_run", System.currentTimeMillis()).apply();
        }

        //conversion of old key
        if (mPrefs.getBoolean("darkTheme", false)) {
            edit.putString(c.getString(R.string.pref_key_theme), Theme.DARK.toString().toLowerCase(Locale.US));
        }
        edit.remove("darkTheme");
        edit.apply();
    }

    //region Custom values
    public void setCustomValue(String name, long value) {
        // Keys are namespaced, e.g. name "x" is stored under "custom_x".
        mPrefs.edit().putLong("custom_" + name, value).apply();
    }
    public long getCustomValueLong(String name, long defVal) {
        return mPrefs.getLong("custom_" + name, defVal);
    }
    //endregion

    //region URL for Channel logos
    public Config setChannelIconUrl(String url) {
        mPrefs.edit().putString("iconURL", url).apply();
        return this;
    }

    public String getChannelIconUrl() {
        return mPrefs.getString("iconURL", "https://portal2.sms.cz/kategorie/televize/bmp/loga/velka/");
    }
    //endregion

    //region Base URL of the programme server
    public Config setServerUrl(String url) {
        mPrefs.edit().putString("serverURL", url).apply();
        return this;
    }

    public String getServerUrl() {
        return mPrefs.getString("serverURL", "https://programandroid.365dni.cz/android/");
    }
    //endregion

    //region Last used channel in list mode
    public Config setLastChannel(int channelId) {
        // An id of 0 is ignored, and the previously stored channel stays.
        if (channelId != 0) mPrefs.edit().putInt("lastChannelId", channelId).apply();
        return this;
    }

    public int getLastChannelId() {
        //by default the favorite channels group
        return mPrefs.getInt("lastChannelId", Channel.FAVORITE_CHANNELS_GROUP_ID);
    }
    //endregion

    //region Channel version
    public int getCurrentChannelsVersion() {
        return mPrefs.getInt("channelsVersion", 0);
    }

    public void setCurrentChannelsVersion(int version) {
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putInt("channelsVersion", version);

        // "channelsVersionInit" remembers the first version ever set. For example, setting 3 and
        // then 5 leaves init at 3 and current at 5.
        int initVersion = mPrefs.getInt("channelsVersionInit", -1);
        if (initVersion == -1) {
            edit.putInt("channelsVersionInit", version).apply();
        }
        edit.apply();
    }
    //endregion

    public String getStartupMode() {
        // The default depends on the device: "fav" on tablets and "channels" elsewhere. "statup"
        // is the key exactly as it is stored.
        if (UIUtils.isTablet(mContext)) {
            return mPrefs.getString("statup", "fav");
        } else {
            return mPrefs.getString("statup", "channels");
        }
    }

    public boolean isStartupModeCurrentProgram() {
        return "channels".equals(getStartupMode());
    }

    public boolean isNotificationEnabled() {
        boolean enabled = mContext.getResources().getBoolean(R.bool.pref_df_notification_enabled);
        return mPrefs.getBoolean("notification", enabled);
    }

    //region Notifications
    public int getMinutesBeforeStatusBarNotification() {
        // The value is stored as a string and parsed; -1 means the status-bar notification time is
        // not set.
        return Integer.parseInt(mPrefs.getString("notification_time_before_1", "30"));
    }

    public boolean isTimeBeforeStatusNotificationSet() {
        return getMinutesBeforeStatusBarNotification() != -1;
    }

    public int getMinutesBeforeSoundNotification() {
        // Same string format as above, defaulting to 3 minutes; -1 means not set.
        return Integer.parseInt(mPrefs.getString("notification_time_before_2", "3"));
    }

    public boolean isTimeBeforeSoundNotificationSet() {
        return getMinutesBeforeSoundNotification() != -1;
    }

    public Uri getCurrentNotificationSoundUri() {
        String value = mPrefs.getString("notification_sound", null);
        if (value == null) {
            return null;
        } else {
            Uri uri = Uri.parse(value);
            // A stored URI that the notification manager rejects is replaced by the system default
            // and saved back.
            if (FavoriteProgramNotificationManager.isNotificationUriIncorrect(uri)) {
                uri = Settings.System.DEFAULT_NOTIFICATION_URI;
                setCurrentNotificationSoundUri(uri);
            }
            return uri;
        }
    }

    public void setCurrentNotificationSoundUri(Uri uri) {
        DebugLog.d("Config.setCurrentNotificationSoundUri(" + uri + ")");
        String uriString = uri != null ? uri.toString() : null;
        mPrefs.edit().putString("notification_sound", uriString).apply();
    }

    /**
     * The "to" key ends with a space. The getter reads the identical spelling, so the two must
     * stay the same.
     */
    public void setNotificationSoundMuteInterval(boolean enable, int from, int to) {
        mPrefs.edit()
                .putBoolean("notification_mute", enable)
                .putInt("notification_mute_from", from)
                .putInt("notification_mute_to ", to)
                .apply();
    }

    public boolean isNotificationSoundMuteEnable() {
        return mPrefs.getBoolean("notification_mute", false);
    }

    public boolean isNotificationVibrateEnable() {
        boolean enabled = mContext.getResources().getBoolean(R.bool.pref_df_notification_vibrate);
        return mPrefs.getBoolean(mContext.getString(R.string.pref_key_notification_vibrate), enabled);
    }

    public int getFromTimeNotificationSoundMute() {
        // Defaults 1320 and 480 are 22:00 and 08:00 when counted in minutes of the day.
        return mPrefs.getInt("notification_mute_from", 22 * 60);
    }

    public int getToTimeNotificationSoundMute() {
        return mPrefs.getInt("notification_mute_to ", 8 * 60);
    }

    public boolean isNotificationAsAlarmAllowed() {
        // Defaults to true only for the brand checked here running API 23 or later; otherwise it
        // defaults to false.
        boolean isHuaweiOnAndroid6 = Build.BRAND.equalsIgnoreCase("huawei") && Build.VERSION.SDK_INT >= 23;
        return mPrefs.getBoolean("notification_as_alarm", isHuaweiOnAndroid6);
    }

    public void setNotificationAsAlarm(boolean state) {
        mPrefs.edit().putBoolean("notification_as_alarm", state).apply();
    }

    //endregion

    //region Shedueled Update

    public void setUpdateRequested(boolean enabled) {
        DebugLog.d("Config.setUpdateRequested(" + enabled + ")");
        // 0 means no update is requested; any other value is the time of the request.
        if (enabled) {
            mPrefs.edit().putLong("update_requested", System.currentTimeMillis()).apply();
        } else {
            mPrefs.edit().putLong("update_requested", 0).apply();
        }
    }

    public void setLastSuccessfulUpdate() {
        mPrefs.edit().putLong("update_timestamp", System.currentTimeMillis()).apply();
    }

    public long getLastSuccessfulUpdate() {
        return mPrefs.getLong("update_timestamp", 0);
    }

    public void setLastSuccessfulWidgetUpdate() {
        mPrefs.edit().putLong("widget_update_timestamp", System.currentTimeMillis()).apply();
    }

    public long getLastSuccessfulWidgetUpdate() {
        return mPrefs.getLong("widget_update_timestamp", 0);
    }

    public void setManualWidgetUpdateEnabled(boolean enabled) {
        mPrefs.edit().putBoolean("widget_manual_udpate_enabled", enabled).apply();
    }

    public boolean isManualWidgetEnabled() {
        return mPrefs.getBoolean("widget_manual_udpate_enabled", false);
    }

    public void setLastUpdateAttempt() {
        mPrefs.edit().putLong("update_attempt_timestamp", System.currentTimeMillis()).apply();
    }


    public void clearLastUpdateAttempt() {
        mPrefs.edit().remove("update_attempt_timestamp").apply();
    }

    public long getLastUpdateAttempt() {
        return mPrefs.getLong("update_attempt_timestamp", 0);
    }
    //endregion


    //region Grid

    public boolean isGridLastUsed() {
        return mPrefs.getBoolean("gridLastUsed", UIUtils.isTablet(mContext));
    }

    public void setGridLastUsed(boolean isOn) {
        mPrefs.edit().putBoolean("gridLastUsed", isOn).apply();
        SL.get(UserPropertyUpdater.class).setUserProperty("useGrid", isOn ? 1L : 0L);
    }

    public void setFavoriteConversionRequired(boolean v) {
        mPrefs.edit().putBoolean("favoriteConversionRequired", v).apply();
    }

    public boolean isFavoriteConversionRequired() {
        return mPrefs.getBoolean("favoriteConversionRequired", false);
    }
    //endregion


    public String getNickname() {
        return mPrefs.getString(mContext.getString(R.string.prefn_debug_nickname), ProjectApp.isDebugBuild() ? "debug" : null);
    }

    /**
     * Synchronized so that two first calls cannot create and store different UUIDs. After the
     * first call the same id is returned for the life of the preferences.
     */
    public synchronized String getInstallationUUID() {
        //unique and persistent installation id
        String uid = mPrefs.getString("installation_uuid", null);
        if (uid == null) {
            //generate new
            uid = UUID.randomUUID().toString();
            mPrefs.edit().putString("installation_uuid", uid).apply();
        }
        return uid;
    }

    public void updateLastUserInteraction() {
        mPrefs.edit().putLong("last_user_interaction", System.currentTimeMillis()).apply();
    }

    public long getLastUserInteraction() {
        return mPrefs.getLong("last_user_interaction", 0);
    }

    public void incrementRunCounter() {
        // Reads the current count and stores it plus one, so a missing counter becomes 1.
        mPrefs.edit().putLong("run_counter", getRunCount() + 1).apply();
    }

    public long getRunCount() {
        return mPrefs.getLong("run_counter", 0);
    }

    public long getFirstRunTimestamp() {
        return mPrefs.getLong("first_run", 0);
    }

    public int getCurrentAppVersion() {
        return mPrefs.getInt("current_version", 0);
    }

    public void updateCurrentAppVersion() {
        mPrefs.edit().putInt("current_version", ProjectApp.getAppVersionCode()).apply();
    }

    public int getMinDayProgramOffset() {
        //how further to past could user scroll
        //-7 days
        return Integer.parseInt(mPrefs.getString("minDayProgramOffset", "-7"));
    }

    public boolean isUserSignedIn() {
        // Signed in means a token is stored. isUserSignedInJustByGoogle covers the case where the
        // Google flag is set but there is no token.
        return !getLoginToken().isEmpty();
    }

    public boolean isUserSignedInJustByGoogle() {
        return mPrefs.getBoolean("userSigned", false) && getLoginToken().isEmpty();
    }

    public void setUserLoggedByGoogle(boolean value) {
        DebugLog.d("Config.setUserLoggedByGoogle(" + value + ")");

        SL.get(UserPropertyUpdater.class).setUserProperty("logged", value ? 1L : 0L);

        mPrefs.edit().putBoolean("userSigned", value).apply();
    }

    public String getLoginToken() {
        return mPrefs.getString("token", "");
    }

    public void setLoginToken(String value) {
        DebugLog.d("Config.setLoginToken()");

        // Analytics events fire only when no token is stored yet. "sign_up" is logged as well when
        // the user was signed in by Google alone. Shortcuts are then refreshed for the new state.
        if (getLoginToken().isEmpty()) {
            //from no token to login with token
            if (isUserSignedInJustByGoogle()) {
                //from user signed in just by google to user with token
                FirebaseAnalytics.getInstance(mContext).logEvent("sign_up", null);
            }
            FirebaseAnalytics.getInstance(mContext).logEvent("login", null);
        }

        mPrefs.edit().putString("token", value).apply();
        ProjectShortcutManager.updateShortcuts(mContext);
    }

    public void clearLoginToken() {
        mPrefs.edit().remove("token").apply();
    }

    public void setLepsiTVMigrationDialogDisplaied() {
        mPrefs.edit().putLong("lepsitvMigration", System.currentTimeMillis()).apply();
    }

    public long getLastLepsiTVMigrationDialogDisplayed() {
        return mPrefs.getLong("lepsitvMigration", 0);
    }

    public int getFontScaleIndex() {
        //-1 default
        return Integer.parseInt(mPrefs.getString("fontScale", "-1"));
    }

    public int getFontScaleWidgetIndex() {
        //-1 default
        return Integer.parseInt(mPrefs.getString(mContext.getString(R.string.pref_key_fontscale_widget), "-1"));
    }

    public float getGridScale() {
        float v = mPrefs.getFloat("gridScale", 1);
        // A NaN stored value falls back to scale 1.
        return !Float.isNaN(v) ? v : 1;
    }

    public void setGridScale(float v) {
        mPrefs.edit().putFloat("gridScale", v).apply();
    }

    public void setSqlLocaleErrorFound() {
        mPrefs.edit().putBoolean("error_SqlLocal", true).apply();
    }

    public boolean isSqlLocaleErrorFound() {
        return mPrefs.getBoolean("error_SqlLocal", false);
    }

    public void setProgramTypeFilter(Set<String> filter) {
        mPrefs.edit().putStringSet("programTypeFilter", filter).apply();
    }

    /**
     * An active filter removes the type's name, and an inactive one adds it. The stored set
     * therefore lists the types whose filter is off.
     */
    public void updateProgramTypeFiler(ProgramTypeEnum type, boolean isFilterActive) {
        //copy, the set returned by SharedPreferences must not be modified
        Set<String> filterSet = new HashSet<>(getProgramTypeFilterSet());

        if (isFilterActive) {
            filterSet.remove(type.toString());
        } else {
            filterSet.add(type.toString());
        }
        setProgramTypeFilter(filterSet);
    }

    public Set<String> getProgramTypeFilterSet() {
        return mPrefs.getStringSet("programTypeFilter", new HashSet<>());
    }

    public void setChannelNumberProviders(String[] arr) {
        // Stored as a single "|"-joined string and split on the same separator when read.
        mPrefs.edit().putString("channelNumberProviders", StringUtil.join(arr, "|")).apply();
    }

    public String[] getChannelNumberProviders() {
        return StringUtil.splitToArray(mPrefs.getString("channelNumberProviders", ""), "|");
    }

    public String getChannelNumberMode() {
        return mPrefs.getString("displayChannelNumbers", "off");
    }

    public boolean isChannelNumberShown() {
        return !getChannelNumberMode().equals("off");
    }

    public boolean isDarkModeForced() {
        return mPrefs.getBoolean("darkTheme", false);
    }

    public Theme getColorTheme() {
            // The theme is stored in lower case and upper-cased for valueOf. A value that matches
            // no Theme constant throws IllegalArgumentException.
            return Theme.valueOf(mPrefs.getString(mContext.getString(R.string.pref_key_theme), Theme.SYSTEM.toString().toLowerCase(Locale.US)).toUpperCase(Locale.US));
    }

    public boolean isLepsiTVEnabledByUser() {
        return mPrefs.getBoolean(mContext.getString(R.string.prefn_lepsitv), true);
    }

    public boolean userSimpleEPGScroll() {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_key_simple_epg_scroll), false);
    }

    public enum Theme {
        SYSTEM,
        LIGHT,
        DARK
    }


}
