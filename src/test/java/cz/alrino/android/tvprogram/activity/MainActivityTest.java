/*
 * Exercises MainActivity's routing. Each test builds the activity with an intent, expects it to
 * finish at once, and inspects the next activity it started. Widget intents carry the target class
 * as an extra. Shortcut links are VIEW intents whose path picks the screen. A plain launch follows
 * the "statup" preference together with Config's grid-last-used flag.
 */
package cz.alrino.android.tvprogram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cz.alrino.android.tvprogram.host.HostRunner;
import org.robolectric.RuntimeEnvironment;

import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.fragment.RecordingsFragment;

import eu.inmite.android.fw.SL;

/**
 * The launcher's routes: widget rows, shortcut links and the startup mode.
 */
@RunWith(HostRunner.class)
public class MainActivityTest {

	private Intent route(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).create().get();
		// Only create is run, so the routing must happen there, and the activity must already be
		// finishing.
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	private Intent routeStartup(String mode, boolean gridLastUsed) {
		Context context = RuntimeEnvironment.getApplication();
		// commit writes the mode before the activity is built, so the route sees the new value.
		context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putString("statup", mode).commit();
		// The grid flag is set on every call, so an earlier call's value cannot leak into the next
		// route.
		SL.get(Config.class).setGridLastUsed(gridLastUsed);
		return route(new Intent(context, MainActivity.class));
	}

	@Test
	public void widgetRowOpensItsScreenWithTheSameExtras() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("targetActivityClass", ProgramListActivity.class);
		intent.putExtra("channel", 7);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent started = route(intent);
		assertEquals(ProgramListActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(7, started.getIntExtra("channel", 0));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void shortcutLinksOpenTheirScreens() {
		Intent now = route(new Intent(Intent.ACTION_VIEW, Uri.parse("app://listings.example/now")));
		assertEquals(CurrentProgramActivity.class.getName(), now.getComponent().getClassName());

		Intent favPrograms = route(new Intent(Intent.ACTION_VIEW, Uri.parse("app://listings.example/program-list-favorite")));
		// The favourite-programmes link passes channel -1 with favorited set; the plain programme
		// link below also passes -1 but without the favorited extra.
		assertEquals(-1, favPrograms.getIntExtra("channel", 0));
		assertTrue(favPrograms.getBooleanExtra("favorited", false));

		Intent program = route(new Intent(Intent.ACTION_VIEW, Uri.parse("app://listings.example/program")));
		assertEquals(ProgramListActivity.class.getName(), program.getComponent().getClassName());
		assertEquals(-1, program.getIntExtra("channel", 0));
		assertFalse(program.hasExtra("favorited"));

		Intent recordings = route(new Intent(Intent.ACTION_VIEW, Uri.parse("app://listings.example/recordings")));
		assertEquals(HostActivity.class.getName(), recordings.getComponent().getClassName());
		// Recordings open in HostActivity, and the fragment's class name appears somewhere in the
		// extras.
		assertTrue(recordings.getExtras().toString().contains(RecordingsFragment.class.getName()));
	}

	@Test
	public void startupModePicksTheFirstScreen() {
		assertEquals(CurrentProgramActivity.class.getName(), routeStartup("channels", false).getComponent().getClassName());

		Intent fav = routeStartup("fav", false);
		assertEquals(ProgramListActivity.class.getName(), fav.getComponent().getClassName());
		assertEquals(-1, fav.getIntExtra("channel", 0));
		// The same "fav" mode routes to the grid instead when the grid was last used.
		assertEquals(GridActvity.class.getName(), routeStartup("fav", true).getComponent().getClassName());

		Intent last = routeStartup("last", false);
		assertEquals(ProgramListActivity.class.getName(), last.getComponent().getClassName());
		// "last" opens the programme list with no channel extra at all.
		assertFalse(last.hasExtra("channel"));
	}
}
