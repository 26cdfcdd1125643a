package cz.alrino.android.tvprogram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cz.alrino.android.tvprogram.activity.ProgramTypesListActvity;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.fragment.AppPreferenceFragment;
import cz.alrino.android.tvprogram.host.HostRunner;
import cz.alrino.android.tvprogram.model.Channel;

import eu.inmite.android.fw.SL;

/**
 * The settings screen: changes land in Config and take effect, backup to a document and restore,
 * the About entry, and hints reset there.
 */
@RunWith(HostRunner.class)
public class SettingsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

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

	private static void awaitToast(String text) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !text.equals(ShadowToast.getTextOfLatestToast()); Thread.sleep(20)) {
			assertTrue("no toast " + text, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void startupModeAndThemeChangedOnTheScreenTakeEffect() throws Exception {
		AppPreferenceFragment f = settings(Robolectric.setupActivity(AppPreferenceActivity.class));

		choose(f, "statup", "fav");
		assertEquals("fav", SL.get(Config.class).getStartupMode());
		// the shortcuts follow the mode: "fav" drops the programme shortcut and offers "now"
		List<String> ids = new ArrayList<>();
		for (long end = System.currentTimeMillis() + 10000; !ids.contains("now_in_tv") && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ids.clear();
			for (ShortcutInfo s : ctx.getSystemService(ShortcutManager.class).getDynamicShortcuts()) ids.add(s.getId());
		}
		assertTrue(ids.toString(), ids.contains("now_in_tv") && !ids.contains("program"));

		choose(f, ctx.getString(R.string.pref_key_theme), "dark");
		assertEquals(Config.Theme.DARK, SL.get(Config.class).getColorTheme());
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	}

	@Test
	public void backupWrittenToADocumentRestoresFavouritesAndSettings() throws Exception {
		DbHelper db = Core.getInstance().getDbHelper();
		for (int id = 2; id <= 3; id++) {
			Channel channel = new Channel();
			channel.setId(id);
			channel.setName("Channel " + id);
			channel.setFavorite(id == 2 ? 1 : 0);
			db.updateOrAddChannelItem(channel, 0);
		}
		Activity activity = Robolectric.setupActivity(AppPreferenceActivity.class);
		AppPreferenceFragment f = settings(activity);
		choose(f, "statup", "last");
		Uri document = Uri.fromFile(new File(ctx.getCacheDir(), "TVProgram.bck"));

		pick(activity, f, "backup_perform", document);
		awaitToast(ctx.getString(R.string.pref_backup_perform_done));

		db.removeAllFavoritesChannels();
		choose(f, "statup", "fav");
		pick(activity, f, "backup_restore", document);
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
		assertTrue(version, version.startsWith("1.0 (1/0"));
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
