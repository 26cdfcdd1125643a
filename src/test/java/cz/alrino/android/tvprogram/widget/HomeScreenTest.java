/*
 * Checks the favourite-channel home-screen widget, its update broadcast and the launcher shortcuts
 * under HostRunner. The widget test fills the app database through DbHelper with channels and
 * hour-long programmes timed around the current clock. It then drives WidgetService's RemoteViews
 * factory and inflates its rows to read the names and the progress. Config points at a local
 * StubServer for that test only. The other two tests rely on Robolectric's shadows of
 * AppWidgetManager, the broadcast list and ShortcutManager.
 */
package cz.alrino.android.tvprogram.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.MainActivity;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.DateTimeUtil;
import cz.alrino.android.tvprogram.core.ProjectShortcutManager;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.host.HostRunner;
import cz.alrino.android.tvprogram.model.Channel;
import cz.alrino.android.tvprogram.model.Program;
import cz.alrino.android.tvprogram.stubserver.StubServer;

import eu.inmite.android.fw.SL;

/**
 * The favourite-channel widgets and the launcher shortcuts.
 */
@RunWith(HostRunner.class)
public class HomeScreenTest {
	/**
	 * Robolectric application context, used by the helpers and every test.
	 */
	private final Context mCtx = RuntimeEnvironment.getApplication();

	/**
	 * Stores a channel whose image name is built from its id and marks it favourite when asked. It
	 * then adds the given programmes back to back under today's date.
	 */
	private void channel(DbHelper db, int id, String name, boolean favorite, String... programmes) {
		Channel channel = new Channel();
		channel.setId(id);
		channel.setName(name);
		channel.setImage(id + ".png");
		db.updateOrAddChannelItem(channel, 0);
		if (favorite) {
			db.addChannelToFavorites(id);
		}
		// the first programme began 10 minutes ago, each runs an hour
		long start = System.currentTimeMillis() / 1000 - 600;
		for (String name2 : programmes) {
			Program p = new Program();
			p.setChannelId(id);
			p.setName(name2);
			p.setStartSql(start);
			// The assignment sets each end to start plus an hour and makes that the next
			// programme's start. With start = now − 600 s, the first runs from now − 600 to now +
			// 3000 and the second from now + 3000 to now + 6600.
			p.setEndSql(start += 3600);
			db.addNewProgramItem(DateTimeUtil.getDate(0), p);
		}
	}

	private View row(RemoteViewsService.RemoteViewsFactory list, int position) {
		// Applies the factory's RemoteViews for that position into a throwaway parent. This gives
		// real views whose children can be found by id.
		return list.getViewAt(position).apply(mCtx, new FrameLayout(mCtx));
	}

	@Test
	public void theWidgetListsTheFavouriteChannelsWithWhatIsOnNow() throws Exception {
		StubServer server = new StubServer();
		server.start();
		try {
			// Server and channel icon URLs go to the local server for this test.
			SL.get(Config.class).setServerUrl(server.baseUrl()).setChannelIconUrl(server.baseUrl() + "loga/");
			// the framework's clock (Time.setToNow) at the real time, as the programmes are
			SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
			DbHelper db = Core.getInstance().getDbHelper();
			// Clears earlier programmes and favourites so the row count below sees only the
			// channels added here.
			db.truncateProgram();
			db.removeAllFavoritesChannels();
			// Channel 1 is not a favourite, so only channel 2 may appear in the list.
			channel(db, 1, "Jednička", false, "Zprávy");
			channel(db, 2, "Dvojka", true, "Reportéři", "Četníci");
			WidgetService service = Robolectric.setupService(WidgetService.class);
			RemoteViewsService.RemoteViewsFactory list = service.onGetViewFactory(new Intent(mCtx, WidgetService.class));
			list.onCreate();
			// Exactly one row, for the single favourite channel.
			assertEquals(1, list.getCount());
			View row = row(list, 0);
			// The current programme is the one that began ten minutes ago. The next one is the
			// programme after it.
			assertEquals("Reportéři", ((TextView) row.findViewById(R.id.txtProgramName)).getText().toString());
			assertEquals("Četníci", ((TextView) row.findViewById(R.id.txtNextProgramName)).getText().toString());
			int progress = ((ProgressBar) row.findViewById(R.id.seekBarProgress)).getProgress();
			// 600 s elapsed of a 3600 s programme is about 16.7 %. The range 16 to 17 allows for
			// rounding and for the seconds that pass while the test runs.
			assertTrue( progress >= 16 && progress <= 17);

			// A second factory is built from an intent carrying EXTRA_WIDGET_DARK set to true. Its
			// row background must be the dark floating colour.
			RemoteViewsService.RemoteViewsFactory dark = service.onGetViewFactory(new Intent(mCtx, WidgetService.class).putExtra("EXTRA_WIDGET_DARK", true));
			dark.onCreate();
			assertEquals(mCtx.getColor(R.color.background_floating_material_dark), ((ColorDrawable) row(dark, 0).getBackground()).getColor());
		} finally {
			// Stopped in finally so that a failed assertion does not leave the server running.
			server.stop();
		}
	}

	@Test
	public void theAppsRefreshReachesItsWidgets() {
		// Registers one widget instance of the favourite-channel provider with the shadow
		// AppWidgetManager, so an instance exists when the update is sent.
		shadowOf(AppWidgetManager.getInstance(mCtx)).createWidget(WidgetProviderFavChannels.class, R.layout.widget);
		WidgetProviderFavChannels.updateMyWidgets();
		// Only the last broadcast sent is checked.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent update = sent.get(sent.size() - 1);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
		// The update broadcast is addressed explicitly to this app's package.
		assertEquals(mCtx.getPackageName(), update.getPackage());
	}

	@Test
	public void launcherShortcutsLinkToTheLauncher() {
		// Calls the shortcut manager's companion-object method, which publishes the dynamic
		// shortcuts.
		ProjectShortcutManager.Companion.createShortcuts(mCtx);
		List<ShortcutInfo> shortcuts = mCtx.getSystemService(ShortcutManager.class).getDynamicShortcuts();
		// One of the dynamic shortcuts has the id favorite_programs.
		assertTrue(shortcuts.stream().anyMatch(s -> s.getId().equals("favorite_programs")));
		for (ShortcutInfo shortcut : shortcuts) {
			Intent link = shortcut.getIntent();
			// Every shortcut link has the expected host and resolves, through the manifest's
			// intent filters, to MainActivity.
			assertEquals("listings.example", link.getData().getHost());
			assertEquals(MainActivity.class.getName(), mCtx.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		}
	}
}
