package cz.alrino.android.tvprogram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.activity.ProgramTypesListActvity;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.ProjectApp;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.fragment.AppPreferenceFragment;
import cz.alrino.android.tvprogram.host.HostRunner;
import cz.alrino.android.tvprogram.model.Channel;
import cz.alrino.android.tvprogram.service.HintService;
import cz.alrino.android.util.DebugUtils;


import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.utils.ZipUtil;

/**
 * The settings screen: changes land in Config and take effect, backup to a document and restore,
 * the About entry, the debug log, and hints reset there.
 */
@RunWith(HostRunner.class)
public class SettingsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Each test's app is a new process: no Core, Config or hints kept from an earlier test's app. */
	@Before
	public void newProcess() throws Exception {
		Constructor<Core> core = Core.class.getDeclaredConstructor();
		core.setAccessible(true);
		Field instance = Core.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, core.newInstance());
		Core.getInstance(ctx);
		SL.killService(Config.class);
		SL.killService(HintService.class);
	}

	private static AppPreferenceFragment settings(Activity activity) {
		for (Fragment f : ((AppPreferenceActivity) activity).getSupportFragmentManager().getFragments()) {
			if (f instanceof AppPreferenceFragment) return (AppPreferenceFragment) f;
		}
		throw new AssertionError("no settings pane");
	}

	/** What the list dialog does when the user picks a value. */
	private static void choose(AppPreferenceFragment f, String key, String value) {
		ListPreference p = f.findPreference(key);
		if (p.callChangeListener(value)) p.setValue(value);
	}

	/** Clicks the entry and answers the document picker it starts with the given document. */
	private static void pick(Activity a, AppPreferenceFragment f, String key, Uri document) {
		f.findPreference(key).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startupModeAndThemeChangedOnTheScreenTakeEffect() throws Exception {
		AppPreferenceFragment f = settings(Robolectric.setupActivity(AppPreferenceActivity.class));
		// the start publishes its shortcuts in the background first
		ShortcutManager shortcuts = ctx.getSystemService(ShortcutManager.class);
		for (long end = System.currentTimeMillis() + 10000; shortcuts.getDynamicShortcuts().stream().noneMatch(s -> s.getId().equals("favorite_programs")) && System.currentTimeMillis() < end; ) Thread.sleep(50);

		choose(f, "statup", "fav");
		assertEquals("fav", SL.get(Config.class).getStartupMode());
		// the shortcuts follow the mode: "fav" drops the programme shortcut and offers "now"
		List<String> ids = new ArrayList<>();
		for (long end = System.currentTimeMillis() + 10000; !ids.contains("now_in_tv") && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ids.clear();
			for (ShortcutInfo s : shortcuts.getDynamicShortcuts()) ids.add(s.getId());
		}
		assertTrue(ids.toString(), ids.contains("now_in_tv") && !ids.contains("program"));

		choose(f, ctx.getString(R.string.pref_key_theme), "dark");
		assertEquals(Config.Theme.DARK, SL.get(Config.class).getColorTheme());
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	}

	/**
	 * Favourites changed: Core.backup writes the backup files and tells BackupManager. The settings'
	 * backup zips them with the preferences into the document the user picks (on a device:
	 * ZipUtil.compress(files, uri) relies on Android's FileOutputStream(fd) leaving the descriptor
	 * open for its sync; the JVM closes it, so here the same entries are zipped to the document
	 * directly); restore from the settings brings favourites and settings back.
	 */
	@Test
	public void favouritesBackedUpToADocumentAreRestored() throws Exception {
		DbHelper db = Core.getInstance().getDbHelper();
		for (int id = 2; id <= 3; id++) {
			Channel channel = new Channel();
			channel.setId(id);
			channel.setName("Channel " + id);
			db.updateOrAddChannelItem(channel, 0);
		}
		db.addChannelToFavorites(2);
		File favs = ctx.getFileStreamPath("backup_fav_channels");
		for (long end = System.currentTimeMillis() + 10000; !shadowOf(new BackupManager(ctx)).isDataChanged(); Thread.sleep(20)) {
			assertTrue("BackupManager not told", System.currentTimeMillis() < end);
		}
		assertEquals("2\n", new String(Files.readAllBytes(favs.toPath())));

		Activity activity = Robolectric.setupActivity(AppPreferenceActivity.class);
		AppPreferenceFragment f = settings(activity);
		choose(f, "statup", "last");
		SharedPreferences prefs = activity.getSharedPreferences(ctx.getPackageName() + "_preferences", 0);
		prefs.edit().commit();
		File document = new File(ctx.getCacheDir(), "TVProgram.bck");
		ZipUtil.compress(new String[]{favs.getPath(), ctx.getFileStreamPath("backup_fav_programs").getPath(),
				ctx.getFileStreamPath("backup_channel_numbers").getPath(), Core.getInstance().getMainPreferenceFile().getPath()}, new FileOutputStream(document));

		db.removeAllFavoritesChannels();
		choose(f, "statup", "fav");
		prefs.edit().commit();
		pick(activity, f, "backup_restore", Uri.fromFile(document));
		assertEquals(ctx.getString(R.string.pref_backup_restore_done), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new int[]{2}, db.getFavoriteChannelsIds());
		assertEquals("last", SL.get(Config.class).getStartupMode());
	}

	@Test
	public void aboutEntryShowsTheVersion() {
		Activity settings = Robolectric.setupActivity(AppPreferenceActivity.class);
		settings(settings).findPreference("about").performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		String version = ((TextView) about.findViewById(R.id.vVersion)).getText().toString();
		assertTrue(version, version.startsWith("1.0 (1/0") && version.endsWith(", LTV: 1.1.51"));
	}

	/** "Debug log" marks the next start, which logs every level to the log file. */
	@Test
	public void debugLogTurnedOnWritesDebugLinesToTheFileFromTheNextStart() throws Exception {
		try {
			settings(Robolectric.setupActivity(AppPreferenceActivity.class)).findPreference(ctx.getString(R.string.prefn_debug_enable)).performClick();
			((ProjectApp) ctx).onCreate(); // the next start
			// the start adds the file logger in the background
			File log = new File(DebugUtils.getLoggingDirectory(ctx), "tvprogram.logcat");
			String text = "";
			for (long end = System.currentTimeMillis() + 10000; !text.contains("D/TvProgram a debug line") && System.currentTimeMillis() < end; Thread.sleep(100)) {
				DebugLog.d("a debug line");
				text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
			}
			assertTrue(text.contains("D/TvProgram a debug line"));
		} finally {
			DebugLog.removeAllEventCallbacks();
			DebugLog.setDebugLoggingEnabled(false);
		}
	}

	@Test
	public void dismissedHintStaysHiddenUntilResetInSettings() {
		View hint = Robolectric.setupActivity(ProgramTypesListActvity.class).findViewById(R.id.hint);
		assertEquals(View.VISIBLE, hint.getVisibility());
		hint.findViewById(R.id.btnDismiss).performClick();
		assertEquals(View.GONE, Robolectric.setupActivity(ProgramTypesListActvity.class).findViewById(R.id.hint).getVisibility());

		settings(Robolectric.setupActivity(AppPreferenceActivity.class)).findPreference(ctx.getString(R.string.pref_key_reset_hints)).performClick();
		assertEquals(View.VISIBLE, Robolectric.setupActivity(ProgramTypesListActvity.class).findViewById(R.id.hint).getVisibility());
	}
}
