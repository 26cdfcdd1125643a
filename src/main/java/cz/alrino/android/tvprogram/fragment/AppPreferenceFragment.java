package cz.alrino.android.tvprogram.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.IntervalChooserFragmentDialog;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.ChannelsActivity;
import cz.alrino.android.tvprogram.activity.MainActivity;
import cz.alrino.android.tvprogram.activity.ProgramListActivity;
import cz.alrino.android.tvprogram.common.SignProjectBaseActivity;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.ISignRequired;
import cz.alrino.android.tvprogram.core.ProjectApp;
import cz.alrino.android.tvprogram.core.ProjectShortcutManager;
import cz.alrino.android.tvprogram.events.SendLogToDevelopersDone;
import cz.alrino.android.tvprogram.notification.FavoriteProgramNotificationManager;
import cz.alrino.android.tvprogram.service.EventBus;
import cz.alrino.android.tvprogram.service.HintService;
import cz.alrino.android.tvprogram.service.RemoteConfig;
import cz.alrino.android.tvprogram.widget.WidgetProviderFavChannels;
import cz.alrino.android.util.DebugUtils;
import cz.alrino.android.util.IntentUtils;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.AHelper;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This fragment shows and controls the app preferences + backup/restore functionality.
 */
public class AppPreferenceFragment extends PreferenceFragmentCompat implements
		IntervalChooserFragmentDialog.IntervalChooserDialogCallback, ISignRequired {

	/**
	 * Request code of the notification sound picker
	 */
	private final int REQUEST_CODE_NOTIFICATION_SOUND = 0;

	private ListPreference pNotBefore1, pNotBefore2;

	private SwitchPreferenceCompat pNotificationAsAlarm;

	private Preference pNotMute, pNotSound, pNotificationSettings;

	private SwitchPreferenceCompat pNotificationVibrate;

	private Uri mSelectedRingtoneUri;

	private Preference mDebugMode;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// This is the same file name that the default shared preferences use, so values saved here
		// can be read by code that uses the default preferences.
		getPreferenceManager().setSharedPreferencesName(requireActivity().getPackageName() + "_preferences");
		setPreferencesFromResource(R.xml.preference, rootKey);

		final Config config = SL.get(Config.class);

		// app start mode
		final ListPreference pStartupMode = (ListPreference) findPreference("statup");
		// The value is taken from Config before the summary is set, so the summary shows the
		// current mode.
		pStartupMode.setValue(config.getStartupMode());
		pStartupMode.setSummary(pStartupMode.getEntry());
		pStartupMode.setOnPreferenceChangeListener((preference, newValue) -> {
			// newValue must be one of the entry values. Otherwise findIndexOfValue returns -1 and
			// the array lookup throws. The same rule holds for the other list listeners below.
			final int positionOfCurrentEntry = ((ListPreference) preference).findIndexOfValue(newValue.toString());
			final CharSequence s = ((ListPreference) preference).getEntries()[positionOfCurrentEntry];
			preference.setSummary(s);
			DebugLog.d("AppPreferenceFragment - changeStartupMode: " + newValue);
			ProjectShortcutManager.updateShortcuts(requireContext());
			AHelper.sendEvent("click", "changeStartupMode", (String) newValue, 0);
			return true;
		});

		// min day offset in TV program
		ListPreference pMinDayOffset = (ListPreference) findPreference("minDayProgramOffset");
		// ListPreference values are strings, so the int offset is converted to a string.
		pMinDayOffset.setValue(config.getMinDayProgramOffset() + "");

		pMinDayOffset.setSummary(getString(R.string.pref_min_day_offset_info, pMinDayOffset.getEntry()));
		pMinDayOffset.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final int positionOfCurrentEntry = ((ListPreference) preference).findIndexOfValue(newValue.toString());
				final CharSequence s = ((ListPreference) preference).getEntries()[positionOfCurrentEntry];
				preference.setSummary(getString(R.string.pref_min_day_offset_info, s));
				// The app restarts so that the new minimum day offset applies to the programme
				// data that is already loaded.
				MainActivity.restartApp(requireActivity());
				return true;
			}
		});

		// Channel numbers based between provider, favs and own setting
		setupChannelNumbersControl();

		// font scale in the app
		final ListPreference pFontScale = (ListPreference) findPreference("fontScale");
		pFontScale.setValue(String.valueOf(config.getFontScaleIndex()));
		pFontScale.setSummary(pFontScale.getEntry().toString());
		pFontScale.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final int positionOfCurrentEntry = ((ListPreference) preference).findIndexOfValue(newValue.toString());
				final CharSequence s = ((ListPreference) preference).getEntries()[positionOfCurrentEntry];
				preference.setSummary(s);
				if (ProjectApp.isDebugBuild()) {
					Toast.makeText(getContext(), "Font scale changed to " + newValue, Toast.LENGTH_SHORT).show();
				}
				// Recreating the activity applies the new font scale at once.
				requireActivity().recreate();
				return true;
			}
		});

		// font scale widget setting
		final ListPreference pFontScaleWidget = (ListPreference) findPreference(getString(R.string.pref_key_fontscale_widget));
		pFontScaleWidget.setValue(String.valueOf(config.getFontScaleWidgetIndex()));
		pFontScaleWidget.setSummary(pFontScaleWidget.getEntry().toString());
		pFontScaleWidget.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final int positionOfCurrentEntry = ((ListPreference) preference).findIndexOfValue(newValue.toString());
				final CharSequence s = ((ListPreference) preference).getEntries()[positionOfCurrentEntry];
				preference.setSummary(s);
				if (ProjectApp.isDebugBuild()) {
					Toast.makeText(getContext(), "Font scale changed to " + newValue, Toast.LENGTH_SHORT).show();
				}
				// The widget font scale only affects widgets, so they are redrawn instead of the
				// activity.
				WidgetProviderFavChannels.updateMyWidgets();
				return true;
			}
		});

		// color theme
		ListPreference pColorTheme = (ListPreference) findPreference(getString(R.string.pref_key_theme));
		// Entry values must be the lower-case enum names. The listener upper-cases them back, and
		// valueOf throws for any other text.
		pColorTheme.setValue(config.getColorTheme().toString().toLowerCase(Locale.US));
		pColorTheme.setSummary(pColorTheme.getEntry().toString());
		pColorTheme.setOnPreferenceChangeListener((preference, newValue) -> {
			final int positionOfCurrentEntry = ((ListPreference) preference).findIndexOfValue(newValue.toString());
			final CharSequence s = ((ListPreference) preference).getEntries()[positionOfCurrentEntry];
			preference.setSummary(s);
			ProjectApp.getInstance().setColorTheme(Config.Theme.valueOf(newValue.toString().toUpperCase(Locale.US)));
			return true;
		});

		// hints resetting
		Preference pHintReset = findPreference(getString(R.string.pref_key_reset_hints));
		pHintReset.setOnPreferenceClickListener((preference) -> {
			SL.get(HintService.class).resetAll();
			return true;
		});

		// app notification - system notification settings
		pNotificationSettings = findPreference(getString(R.string.pref_key_notification_settings));
		// On Android O and later, sound and vibration are set per channel in the system settings,
		// so this entry replaces the vibrate and sound options there.
		pNotificationSettings.setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
		pNotificationSettings.setOnPreferenceClickListener((preference) -> {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				FavoriteProgramNotificationManager.openNotificationSettings((requireActivity()));
			}
			return true;
		});

		// app notification - push notification vibration
		pNotificationVibrate = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_notification_vibrate));
		pNotificationVibrate.setVisible(Build.VERSION.SDK_INT < Build.VERSION_CODES.O);
		pNotificationVibrate.setOnPreferenceChangeListener((preference, newValue) -> {
			// Alarms are re-initialised only when vibration is switched on.
			if ((boolean) newValue) {
				rescheduleAlarms();
			}
			return true;
		});

		// app notification - used as alarm
		pNotificationAsAlarm = (SwitchPreferenceCompat) findPreference("notification_as_alarm");
		pNotificationAsAlarm.setChecked(config.isNotificationAsAlarmAllowed());
		pNotificationAsAlarm.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Unlike vibration, alarms are re-initialised on both on and off.
				rescheduleAlarms(); // reinit system alarms, reinit of all
				return true;
			}
		});

		// app notification - sound
		pNotSound = findPreference("notification_sound");
		pNotSound.setVisible(Build.VERSION.SDK_INT < Build.VERSION_CODES.O);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			setNotificationSummary(config.getCurrentNotificationSoundUri());
		}

		// app notification - sound alert time before program scheduled time
		Preference.OnPreferenceChangeListener notificationListener = new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final int positionOfCurrentEntry = ((ListPreference) preference).findIndexOfValue(newValue.toString());
				final CharSequence s = ((ListPreference) preference).getEntries()[positionOfCurrentEntry];
				preference.setSummary(s);
				rescheduleAlarms(); // re-init system alarms, re-init of all
				return true;
			}
		};

		pNotBefore1 = (ListPreference) findPreference("notification_time_before_1");
		// getEntry() is null while no value is stored, so the summary stays empty until the user
		// picks a value.
		pNotBefore1.setSummary(pNotBefore1.getEntry());
		pNotBefore1.setOnPreferenceChangeListener(notificationListener);

		pNotBefore2 = (ListPreference) findPreference("notification_time_before_2");
		pNotBefore2.setSummary(pNotBefore2.getEntry());
		pNotBefore2.setOnPreferenceChangeListener(notificationListener);

		// app notification - mute interval summary
		updateNotificationSoundMuteSummary();

		// app notification - alert mute/disable time
		pNotMute = findPreference("notification_mute");
		pNotMute.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Bundle data = new Bundle();
				data.putInt("from", config.getFromTimeNotificationSoundMute());
				data.putInt("to", config.getToTimeNotificationSoundMute());
				data.putBoolean("enabled", config.isNotificationSoundMuteEnable());
				// The dialog reads the keys from, to and enabled. It reports back through
				// onIntervalChooserDialogSave with request code 0.
				IntervalChooserFragmentDialog.show(getFragmentManager(), data, AppPreferenceFragment.this, 0);
				return true;
			}
		});

		// app notification - alert on some new program enabled setting
		SwitchPreferenceCompat preferenceNotification = (SwitchPreferenceCompat) findPreference("notification");
		preferenceNotification.setOnPreferenceChangeListener((preference, newValue) -> {
			boolean enabled = (boolean) newValue;
			if (enabled) {
				rescheduleAlarms(); // we are enabling the system alarm, re-init of all
			}
			updateNotificationPrefVisibility(enabled);
			return true;
		});
		// init also last state, eventually was already turned on
		updateNotificationPrefVisibility(preferenceNotification.isChecked());

		// BACKUP/RESTORE
		Preference pBackupPerform = updateBackupSummary();
		pBackupPerform.setOnPreferenceClickListener((preference) -> {
			Intent saveIntent = Core.getInstance(requireActivity()).createBackupUriByByStorageAccessFrameworkIntent();
			try {
				// The check runs before the picker starts. Returning false leaves the click
				// unhandled while the user enables the documents UI.
				if (checkAndOpenAppSettingsToEnableDocumentsSupport()) {
					return false;
				}
				startActivityForResult(saveIntent, 43);
				Toast.makeText(getContext(), R.string.pref_backup_perform_choose_destination, Toast.LENGTH_LONG).show();
			} catch (ActivityNotFoundException e) {
				DebugLog.wtf("AppPreferenceFragment backup failed", e);
				Toast.makeText(getContext(), R.string.pref_backup_perform_failed, Toast.LENGTH_SHORT).show();
			}
			return true;
		});

		Preference pBackupRestore = findPreference("backup_restore");
		pBackupRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				try {
					Intent getIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					getIntent.addCategory(Intent.CATEGORY_OPENABLE);
					// Any MIME type is accepted, so the backup file can be picked whatever type
					// the provider gives it.
					getIntent.setType("*/*");

					if (checkAndOpenAppSettingsToEnableDocumentsSupport()) {
						// user has to enable DocumentsUI in settings first
						return false;
					}
					startActivityForResult(getIntent, 42);
					Toast.makeText(getContext(), R.string.pref_backup_perform_choose_source, Toast.LENGTH_LONG).show();
				} catch (ActivityNotFoundException e) {
					DebugLog.wtf("AppPreferenceFragment backup failed", e);
					Toast.makeText(getContext(), R.string.pref_backup_restore_failed_noactivity, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});

		EditTextPreference pDebugNickname = (EditTextPreference) findPreference(getString(R.string.prefn_debug_nickname));
		pDebugNickname.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// IDE builds do not set the nickname as the Crashlytics or Analytics user id. The
				// analytics event is still sent.
				if (!ProjectApp.isIDEBuild()) {
					FirebaseCrashlytics.getInstance().setUserId((String) newValue);
					FirebaseAnalytics.getInstance(requireContext()).setUserId((String) newValue);
				}
				AHelper.sendEvent("operation", "changeNickName", (String) newValue, 0);
				return true;
			}
		});

		// init enable debug
		mDebugMode = findPreference(getString(R.string.prefn_debug_enable));
		// The title changes to "disable" while either the debug enable file or a log zip exists.
		if (DebugUtils.existsDebugEnableFile(requireContext()) || DebugUtils.existsZipFile(requireContext())) {
			mDebugMode.setTitle(R.string.pref_debug_mode_disable);
			mDebugMode.setSummary(R.string.pref_debug_mode_disable_info);
		}
		mDebugMode.setOnPreferenceClickListener(preference -> {
			// There are three states. With debugging on, logs are sent and debugging is turned
			// off. With only a zip left, the zip is sent. Otherwise debugging is turned on. The
			// preference stays disabled until onSendLogToDevelopersDone reports a failure.
			if (DebugUtils.existsDebugEnableFile(requireContext())) {
				Toast.makeText(getContext(), R.string.pref_debug_mode_disable_toast, Toast.LENGTH_LONG).show();
				mDebugMode.setEnabled(false);
				DebugUtils.sendLogs(requireContext());
				DebugUtils.enableDebuggingProgrammatically(requireContext(), false);
			} else if (DebugUtils.existsZipFile(requireContext())) {
				mDebugMode.setEnabled(false);
				DebugUtils.sendLogs(requireContext());
			} else {
				DebugUtils.enableDebuggingProgrammatically(requireContext(), true);
			}
			return true;
		});

		// google sign in preference action, user is asked to sign in and this preference disappears after that
		Preference googlePreference = findPreference(getString(R.string.prefn_google_login));
		if (googlePreference != null) {
			googlePreference.setSummary(getString(R.string.login_by_google_explanation, getString(R.string.tvprovider)));
			updateLegacyGoogleSignIn();
			googlePreference.setOnPreferenceClickListener(preference -> {
				((SignProjectBaseActivity) requireActivity()).signInByGoogleUI();
				return true;
			});
		}

		final SwitchPreferenceCompat lepsitvPref = (SwitchPreferenceCompat) findPreference(getString(R.string.prefn_lepsitv));
		if (lepsitvPref != null) {
			// if recording is allowed (checked at Remote Config), set up that switcher
			if (SL.get(RemoteConfig.class).isRecordingAllowed()) {
				lepsitvPref.setTitle(getString(R.string.lepsitv_integration, getString(R.string.tvprovider)));
				lepsitvPref.setSummaryOff(getString(R.string.lepsitv_integration_on, getString(R.string.tvprovider)));
				lepsitvPref.setSummaryOn(getString(R.string.lepsitv_integration_off, getString(R.string.tvprovider)));

				// a signed in user is also informed that switching off logs him/her out
				if (config.isUserSignedIn()) {
					lepsitvPref.setSummaryOn(getString(R.string.lepsitv_integration_off_and_logout, getString(R.string.tvprovider)));
				}
				lepsitvPref.setOnPreferenceChangeListener((preference, newValue) -> {
					// switching off signs out, switching on keeps the account
					if (!(boolean) newValue) {
					((SignProjectBaseActivity) getActivity()).signOutAndRevokeAccess();
					// user is logged out now
					lepsitvPref.setSummaryOn(getString(R.string.lepsitv_integration_off, getString(R.string.tvprovider)));
					}
					return true;
				});
			} else {
				// hide (not disable) the switcher when recording isn't allowed
				lepsitvPref.setVisible(false);
			}
		}
	}

	private void updateNotificationPrefVisibility(boolean enabled) {
		// Each sub-option is shown only while notifications are on, and only where the Android
		// version supports it.
		pNotificationSettings.setVisible(enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
		pNotBefore1.setVisible(enabled);
		pNotBefore2.setVisible(enabled);
		pNotMute.setVisible(enabled);
		pNotificationAsAlarm.setVisible(enabled);
		// the following preferences are hidden for newer Android OS
		pNotificationVibrate.setVisible(enabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.O);
		pNotSound.setVisible(enabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.O);
	}

	/**
	 * If DocumentsUI has to be enabled for backup/restore, show user the way how to enable it via Settings.
	 *
	 * @return <code>true</code> if the user should do some user action via Settings
	 */
	private boolean checkAndOpenAppSettingsToEnableDocumentsSupport() {
		if (Core.getInstance().isEnableDocumentsRequired()) {

			// Each line of the message gets its own toast.
			for (String message : getString(R.string.pref_backup_perform_docs_enable).split("\n")) {
				Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
			}
			// This opens the system app settings page for the documents UI package, where it can
			// be enabled.
			IntentUtils.openSettingsForApp(requireContext(), "com.android.documentsui");
			return true;
		}
		return false;
	}

	// re-enables the debug preference when the log upload failed, otherwise shows that it finished
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSendLogToDevelopersDone(SendLogToDevelopersDone event) {
		if (!event.isSuccess()) {
			mDebugMode.setEnabled(true);
		} else {
			mDebugMode.setSummary(R.string.pref_debug_mode_upload_finished);
		}
	}

	private void setupChannelNumbersControl() {
		Config config = SL.get(Config.class);
		ListPreference pChannelNumbersMode = (ListPreference) findPreference("displayChannelNumbers");

		// LinkedHashMap keeps insertion order, so entries and entry values line up by index. With
		// two providers the values are off, 0, 1, favs and own.
		Map<String, String> channelNumbers = new LinkedHashMap<>();
		channelNumbers.put("off", getString(R.string.pref_channel_numbers_disabled));
		String[] providers = config.getChannelNumberProviders();
		for (int i = 0; i < providers.length; i++) {
			channelNumbers.put(Integer.toString(i), getString(R.string.pref_channel_numbers_provider, providers[i]));
		}
		channelNumbers.put("favs", getString(R.string.pref_channel_numbers_favs));
		channelNumbers.put("own", getString(R.string.pref_channel_numbers_custom));

		final Preference changeCustomNumbersPref = findPreference("changeChannelCustomNumbers");

		pChannelNumbersMode.setEntries(channelNumbers.values().toArray(new String[channelNumbers.size()]));
		pChannelNumbersMode.setEntryValues(channelNumbers.keySet().toArray(new String[channelNumbers.size()]));
		// If the saved mode is not among the values, getEntry() returns null and the summary has
		// no mode text.
		pChannelNumbersMode.setValue(config.getChannelNumberMode());
		pChannelNumbersMode.setSummary(getSetupChannelNumbersSummary(pChannelNumbersMode.getValue(), pChannelNumbersMode.getEntry()));

		pChannelNumbersMode.setOnPreferenceChangeListener((preference, newValue) -> {
			final int positionOfCurrentEntry = ((ListPreference) preference).findIndexOfValue(newValue.toString());
			final CharSequence s = ((ListPreference) preference).getEntries()[positionOfCurrentEntry];
			String value = ((ListPreference) preference).getEntryValues()[positionOfCurrentEntry].toString();
			preference.setSummary(getSetupChannelNumbersSummary(value, s));
			// The custom numbers entry is shown for every mode except off, matching
			// config.isChannelNumberShown() at startup.
			changeCustomNumbersPref.setVisible(!value.equals("off"));
			AHelper.sendEvent("settings", "displayChannelNumbers", value, null);
			// The programme list is reloaded so that it shows the new numbering.
			ProgramListActivity.forceReloadProgram();
			return true;
		});

		changeCustomNumbersPref.setVisible(config.isChannelNumberShown());
		changeCustomNumbersPref.setOnPreferenceClickListener((preference -> {
			// this will open custom settings for numbers for favs only
			ChannelsActivity.callListOfFavoriteChannels(getContext());
			return true;
		}));
	}

	private CharSequence getSetupChannelNumbersSummary(String value, CharSequence s) {
		String channelsConnectionNote = getString(R.string.pref_channel_numbers_and_custom);
		// The note about custom numbers is added for provider and favs modes only.
		if (!"off".equals(value) && !"own".equals(value)) {
			return TextUtils.concat(s, " ", channelsConnectionNote);
		}
		return s;
	}

	private Preference updateBackupSummary() {
		Preference pBackupPerform = findPreference("backup_perform");
		// The summary depends on whether the documents UI must be enabled, so it is recomputed on
		// every resume.
		if (Core.getInstance().isEnableDocumentsRequired()) {
			// we must ask user to open local settings and enable DocumentsUI
			pBackupPerform.setSummary(getString(R.string.pref_backup_perform_docs_enable_info) + "\n\n" + getString(R.string.pref_backup_perform_info));
		} else {
			pBackupPerform.setSummary(R.string.pref_backup_perform_info);
		}
		return pBackupPerform;
	}

	@Override
	public void onResume() {
		super.onResume();
		// again update summary on backup in case that user enabled DocumentsUI after returning from settings
		updateBackupSummary();
	}

	/**
	 * Restores the backup from the document URI returned by the picker and restarts the activity on success.
	 */
	private void restoreBackup(Uri uri) {

		// kill Config service before restoring the backup
		SL.killService(Config.class);

		if (Core.getInstance(requireActivity()).restoreExternalBackup(uri)) {
			// restart the activity after a successful restore
			Intent startActivity = requireActivity().getIntent();
			requireActivity().finish();
			requireActivity().startActivity(startActivity);
		}
	}

	/**
	 * Re-initializes all the notification alarms after a 1 sec delay.
	 */
	private void rescheduleAlarms() {
		// Waits 1000 ms before re-initialising the alarms. Change listeners run before the
		// preference value is saved, so the delay lets the manager read the new value. It uses the
		// application context, so the delayed task keeps no reference to the activity. getView()
		// must not be null here, which holds while a listener of this screen runs.
		getView().postDelayed(() -> new FavoriteProgramNotificationManager(Core.getInstance().getApplicationContext()).checkAndInit(), 1000);
	}

	private void updateNotificationSoundMuteSummary() {
		Preference pNotControl = findPreference("notification_mute");
		Config config = SL.get(Config.class);
		if (config.isNotificationSoundMuteEnable()) {
			java.text.DateFormat formatTime = android.text.format.DateFormat.getTimeFormat(requireActivity());
			// we have already set minutesFromStart - so time from 00:00 in GMT taking locale in account
			formatTime.setTimeZone(TimeZone.getTimeZone("GMT"));
			// The stored values are minutes after midnight. Turning them into milliseconds from
			// the epoch and formatting in GMT gives that clock time. For example, 1320 minutes is
			// 79,200,000 ms, which shows as 22:00 in the user's time format.
			pNotControl.setSummary(getString(R.string.pref_notification_mute_interval, //
					formatTime.format(new Date(config.getFromTimeNotificationSoundMute() * 60 * 1000L)), //
					formatTime.format(new Date(config.getToTimeNotificationSoundMute() * 60 * 1000L))));
		} else {
			pNotControl.setSummary(getString(R.string.pref_notification_mute_disabled));
		}
	}

	/**
	 * Shows the title of the selected notification ringtone as the summary.
	 *
	 * @param selectedUri selected ringtone, <code>null</code> or empty for silent
	 */
	private void setNotificationSummary(Uri selectedUri) {
		Preference pNotSound = findPreference("notification_sound");
		if (pNotSound == null) {
			return;
		}
		try {
			// A null URI and Uri.EMPTY both show as silent, and so does a URI that RingtoneManager
			// cannot resolve.
			if (selectedUri == null) {
				pNotSound.setSummary(R.string.pref_notification_sound_silent);
				return;
			}
			Ringtone ringtone = RingtoneManager.getRingtone(requireActivity(), selectedUri);
			if (Uri.EMPTY.equals(selectedUri) || ringtone == null) {
				pNotSound.setSummary(R.string.pref_notification_sound_silent);
			} else {
				pNotSound.setSummary(ringtone.getTitle(requireActivity()));
			}
		} catch (Exception e) {
			DebugLog.wtf("AppPreferenceFragment.setNotificationSummary() failed", e);
			pNotSound.setSummary("?");
		}
	}

	// ========================================================================
	// Muted notification sound interval chooser events handling
	@Override
	public void onIntervalChooserDialogSave(int requestCode, boolean validated, int fromTime, int toTime) {
		Config config = SL.get(Config.class);
		// The validated flag and the times are saved as given. The summary is then rebuilt from
		// Config.
		config.setNotificationSoundMuteInterval(validated, fromTime, toTime);
		updateNotificationSoundMuteSummary();
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		// the notification sound preference opens the system ringtone picker
		if (preference.getKey().equals("notification_sound")) {
			// Returning true stops the default handling of this click.
			startRingtoneChooser();
			return true;
		}
		return super.onPreferenceTreeClick(preference);
	}

	/**
	 * Start the selector for notification sound
	 */
	private void startRingtoneChooser() {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

		// Allow user to pick 'Default'
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		// Show only notifications -> only notification ringtones is here,
		// however TYPE_ALL could be used to add
		// also ringtones and alarms
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

		// Allow user to pick 'Silent'
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

		// Default option when the Ringtone Picker is first invoked. Mark it as
		// the current saved value
		Config config = SL.get(Config.class);
		Uri uri = config.getCurrentNotificationSoundUri();
		if (uri != null) {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
		} else {
			// The cast picks the Parcelable overload of putExtra, because a bare null would be
			// ambiguous. A null existing URI means the picker starts with no item preselected.
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
		}
		startActivityForResult(intent, REQUEST_CODE_NOTIFICATION_SOUND);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled picker returns no intent, so the saved sound stays as it was. Request codes
		// 43 and 42 match the backup and restore pickers started in onCreatePreferences.
		if (requestCode == REQUEST_CODE_NOTIFICATION_SOUND && intent != null) {
			mSelectedRingtoneUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			// media store file conversion just of not empty URI
			if (mSelectedRingtoneUri != null && FavoriteProgramNotificationManager.isNotificationUriIncorrect(mSelectedRingtoneUri)) {
				if (ProjectApp.isDebugBuild()) {
					Toast.makeText(getContext(), "Explicit URI conversion", Toast.LENGTH_SHORT).show();
				}
				// we need access rights to convert to media store URI
				if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					// Request code 1 is matched in onRequestPermissionsResult. The URI is kept in
					// mSelectedRingtoneUri so the grant callback can still convert it.
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
				} else {
					storeSelectedIncorrectNotificationUri(mSelectedRingtoneUri);
				}
			} else {
				// empty URI (for silent), or correct one (from media ringtone store type list)
				storeSelectedCorrectNotificationUri(mSelectedRingtoneUri);
			}
		} else if (requestCode == 43 && intent != null && intent.getData() != null) {
			// BACKUP PERFORM to the chosen destination
			Core.getInstance(requireActivity()).backup(true, intent.getData());
		} else if (requestCode == 42 && intent != null && intent.getData() != null) {
			// BACKUP RESTORE
			DebugLog.d("AppPreferenceFragment backup restore choosed file: " + intent.getData().toString());
			// the intent.getData() returns Uri with content of your chosen document
			restoreBackup(intent.getData());
		} else {
			// Results with other codes, or with no data, go to the superclass.
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	private void storeSelectedIncorrectNotificationUri(Uri selectedUri) {
		File file = new File(selectedUri.getPath());
		// The scan callback does not run on the main thread, so storing and updating the summary
		// is posted back to the UI thread. Whatever URI the scanner reports is stored.
		MediaScannerConnection.scanFile(requireContext(), new String[]{file.getAbsolutePath()}, null,
				(path, uri) -> {
					DebugLog.v("AppPreferenceFragment.storeSelectedIncorrectNotificationUri(" + selectedUri + ") converted to " + uri);
					requireActivity().runOnUiThread(() -> storeSelectedCorrectNotificationUri(uri));
				});
	}

	private void storeSelectedCorrectNotificationUri(Uri selectedUri) {
		SL.get(Config.class).setCurrentNotificationSoundUri(selectedUri);
		setNotificationSummary(selectedUri);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// without the permission the new URI is just not saved
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					storeSelectedIncorrectNotificationUri(mSelectedRingtoneUri);
				}
				return;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering in onStart and unregistering in onStop means log upload results arrive only
		// while the screen is visible.
		SL.get(EventBus.class).register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Core core = Core.getInstance(requireActivity());
		// as a last chance for backup
		core.backup();
		SL.get(EventBus.class).unregister(this);
	}

	@Override
	public void onSignedIn(@Nullable GoogleSignInAccount account) {
		// A null or expired account gets no success message and leaves the sign in entry as it is.
		if (account != null && !account.isExpired()) {
			Toast.makeText(requireContext(), R.string.login_by_google_success, Toast.LENGTH_LONG).show();
			updateLegacyGoogleSignIn();
		}
	}

	@Override
	public void onSignedInFailed(@Nullable Status status) {
	}

	/**
	 * The Google sign in button (Legacy) stays visible only while the user has no login token, recording is
	 * enabled and the user isn't signed in just by Google.
	 */
	private void updateLegacyGoogleSignIn() {
		Preference googlePreference = findPreference(getString(R.string.prefn_google_login));
		if (googlePreference != null) {
			// getLoginToken() must not return null here. The button stays only while all three
			// conditions hold; otherwise it is hidden, and nothing in this class makes it visible
			// again.
			if (SL.get(Config.class).getLoginToken().isEmpty() && //
					SL.get(RemoteConfig.class).isRecordingEnabled() && //
					!SL.get(Config.class).isUserSignedInJustByGoogle()) {

				// keep the sign in button visible
				return;
			}
			googlePreference.setVisible(false);
		}
	}
}
