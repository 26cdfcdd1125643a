/*
 * Drives ChannelsActivity under Robolectric against a StubServer that is started for each test,
 * with its base URL written into Config before any activity is built. Most tests open either the
 * group list or, through favouritesList, the favourites list. They then poll with
 * GridFragmentTest.waitFor, which idles the main looper between tries, until the expected ListView
 * is in place with rows, and they check both the rows and the database through DbHelper. Two tests
 * need no UI: one checks AlphabetIndexer on a cursor built by hand, and the other sends two
 * threads through DataProvider's import at the same time.
 */
package cz.alrino.android.tvprogram.fragment;

import static cz.alrino.android.tvprogram.fragment.GridFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.cursoradapter.widget.CursorAdapter;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import com.mobeta.android.dslv.DragSortListView;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.ChannelsActivity;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.dao.DataProvider;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.helpers.AlphabetIndexer;
import cz.alrino.android.tvprogram.host.HostRunner;
import cz.alrino.android.tvprogram.model.Channel;
import cz.alrino.android.tvprogram.stubserver.StubServer;

import eu.inmite.android.fw.SL;

/**
 * Channels from the server stand-in: a category group's channels, a star makes a favourite, the
 * favourites' order by dragging and by the shown number, a custom number from the logo's dialog.
 */
@RunWith(HostRunner.class)
public class ChannelListFragmentTest {
	private StubServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new StubServer();
		mServer.start();
		// The URL is set before any activity is built, so every channel and group load in the test
		// goes to this server.
		SL.get(Config.class).setServerUrl(mServer.baseUrl());
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Polls until R.id.vList has an adapter with at least atLeast items and has laid out at least
	 * one child row, so getChildAt(0) is usable. It returns that list, or waitFor fails the test
	 * once its tries run out.
	 */
	private static ListView loaded(Activity activity, int atLeast) throws InterruptedException {
		return waitFor(() -> {
			ListView list = activity.findViewById(R.id.vList);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() >= atLeast && list.getChildCount() > 0 ? list : null;
		});
	}

	private static String name(ListView list, int position) {
		// getItemAtPosition moves the adapter's cursor to position, so the name column is read
		// from that row.
		return ((Cursor) list.getItemAtPosition(position)).getString(((Cursor) list.getItemAtPosition(position)).getColumnIndex("name"));
	}

	private static DbHelper db() {
		return Core.getInstance().getDbHelper();
	}

	private static String[] favourites() {
		// Names come in the order DbHelper returns the favourites, and the tests compare that
		// order with the list's.
		return Arrays.stream(db().getFavoriteChannelsAsObjects()).map(Channel::getName).toArray(String[]::new);
	}

	private static ChannelsActivity favouritesList() {
		// Imports the channels before the activity exists, so the favourites are already in the
		// database when the list loads.
		Core.getInstance(RuntimeEnvironment.getApplication()).getDataProvider().initialChannelImport();
		Activity from = Robolectric.setupActivity(Activity.class);
		// Starts the activity through the app's own launch helper and takes the intent from the
		// launching activity, so ChannelsActivity gets the extras the app would pass.
		ChannelsActivity.callListOfFavoriteChannels(from);
		return Robolectric.buildActivity(ChannelsActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	@Test
	public void aStarredChannelIsShownInTheFavouritesGroup() throws Exception {
		ChannelsActivity activity = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
		ListView groups = loaded(activity, 3);
		// Row 0 is the favourites group. Its count starts at 3 and must reach 4 once a channel is
		// starred.
		assertEquals("3", ((TextView) groups.getChildAt(0).findViewById(R.id.channelGroupCount)).getText().toString());
		// Clicks the last group row; the wait below accepts it as the list of all channels only if
		// it has more than ten rows.
		groups.performItemClick(null, groups.getCount() - 1, 0);

		// all channels: Kino Klub is no favourite yet
		ListView all = waitFor(() -> {
			ListView list = activity.findViewById(R.id.vList);
			// Comparing with groups shows that the fragment swapped in a new ListView, not just
			// new data in the old one.
			return list != groups && list.getCount() > 10 && list.getChildCount() > 0 ? list : null;
		});
		int i = 0;
		while (!"Kino Klub".equals(name(all, i))) i++;
		int kino = i;
		all.setSelection(kino);
		// near the list's end the row is shown, not scrolled to the top
		waitFor(() -> all.getFirstVisiblePosition() <= kino && kino <= all.getLastVisiblePosition() ? all : null);
		// ListView keeps views only for visible rows, so the child index is the adapter position
		// minus the first visible position.
		all.getChildAt(kino - all.getFirstVisiblePosition()).findViewById(R.id.channelFavBox).performClick();
		// Index 3: the three existing favourites keep their places and the starred channel is
		// added after them.
		assertEquals("Kino Klub", favourites()[3]);

		activity.onBackPressed();
		ListView groups2 = waitFor(() -> {
			ListView list = activity.findViewById(R.id.vList);
			// Waits for the groups list to come back with the favourites count refreshed from 3 to
			// 4.
			return list != all && list.getChildCount() > 0 && "4".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.channelGroupCount)).getText()) ? list : null;
		});
		groups2.performItemClick(null, 0, 0);
		ListView fav = waitFor(() -> {
			ListView list = activity.findViewById(R.id.vList);
			// Only the favourites group is shown in a DragSortListView, which tells it apart from
			// the plain lists.
			return list instanceof DragSortListView && list.getCount() == 4 ? list : null;
		});
		assertEquals("Kino Klub", name(fav, 3));
	}

	@Test
	public void reloadedGroupsCloseTheCursorTheyReplace() throws Exception {
		ActivityController<ChannelsActivity> controller = Robolectric.buildActivity(ChannelsActivity.class).setup();
		ListView groups = loaded(controller.get(), 3);
		Cursor first = ((CursorAdapter) groups.getAdapter()).getCursor();
		// Pause and resume reload the groups into a new cursor, and the adapter must close the
		// cursor it replaced.
		controller.pause().resume();
		waitFor(() -> ((CursorAdapter) groups.getAdapter()).getCursor() != first ? true : null);
		assertTrue(first.isClosed());

		// a restart shows the loader's last cursor again, then reloads
		controller.pause().stop().restart().start();
		Cursor shown = ((CursorAdapter) groups.getAdapter()).getCursor();
		shown.moveToPosition(shown.getCount() - 2); // the last category from the database
		// Reading a column would fail on a closed cursor, so after the restart, before resume, the
		// adapter must hold an open one.
		assertNotNull(shown.getString(shown.getColumnIndex("category")));
		controller.resume();
	}

	/** Fast scroll over a channel without a name. */
	@Test
	public void aNullNameIsInTheFirstSection() {
		MatrixCursor names = new MatrixCursor(new String[] {"name"});
		names.addRow(new Object[] {"Alfa"});
		names.addRow(new Object[] {null});
		// Position 1 has a null name and must map to section 0 of "ABC" instead of failing.
		assertEquals(0, new AlphabetIndexer(names, 0, "ABC").getSectionForPosition(1));
	}

	@Test
	public void favouritesAreReorderedByDraggingAndSortedByNumber() throws Exception {
		ChannelsActivity activity = favouritesList();
		DragSortListView list = (DragSortListView) loaded(activity, 3);
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.channelDragButton).getVisibility());

		// Moving position 0 to 2 turns Jednička, Dvojka, Sport Plus into Dvojka, Sport Plus,
		// Jednička. The stored order is polled because it may update later.
		list.moveItem(0, 2);
		waitFor(() -> "Jednička".equals(favourites()[2]) ? true : null);
		assertEquals(Arrays.asList("Dvojka", "Sport Plus", "Jednička"), Arrays.asList(favourites()));

		// shown by Satelit: Sport Plus 103, Jednička 101, and Dvojka its own 7
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putString("displayChannelNumbers", "1").commit();
		// Dvojka, channel 2, gets custom number 7, so it sorts ahead of 101 and 103.
		db().setChannelCustomNumber(2, 7);
		activity.getCurrentFragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_channels_by_number));
		// The database order is checked right after the menu action, but the list's rows are
		// polled because they refresh later.
		assertEquals(Arrays.asList("Dvojka", "Jednička", "Sport Plus"), Arrays.asList(favourites()));
		waitFor(() -> "Jednička".equals(name(list, 1)) ? true : null);
	}

	@Test
	public void aCategoryGroupListsJustItsChannels() throws Exception {
		ChannelsActivity activity = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
		ListView groups = loaded(activity, 3);
		int i = 0;
		while (!"Sportovní".equals(((Cursor) groups.getItemAtPosition(i)).getString(((Cursor) groups.getItemAtPosition(i)).getColumnIndex("category")))) i++;
		groups.performItemClick(null, i, 0);
		ListView sport = waitFor(() -> {
			ListView list = activity.findViewById(R.id.vList);
			return list != groups && list.getChildCount() > 0 ? list : null;
		});
		assertEquals(1, sport.getCount());
		assertEquals("Sport Plus", name(sport, 0));
	}

	@Test
	public void theLogosDialogStoresTheChannelsOwnNumber() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The preference is written before the activity is built, so the rows read it when they
		// bind.
		context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putString("displayChannelNumbers", "own").commit();
		ChannelsActivity activity = favouritesList();
		ListView list = loaded(activity, 3);
		list.getChildAt(0).findViewById(R.id.channelLogo).performClick();
		AlertDialog dialog = waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());

		ViewGroup grid = dialog.findViewById(R.id.vGrid);
		// The number field is the first child of the last cell in the dialog's grid.
		EditText number = (EditText) ((ViewGroup) grid.getChildAt(grid.getChildCount() - 1)).getChildAt(0);
		number.setText("42");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the dialog hands the click to its listener through the main looper
		shadowOf(Looper.getMainLooper()).idle();
		// The first favourites row, whose logo opened the dialog, is channel 1.
		assertEquals(42, db().getChannel(1).getNumber());
		waitFor(() -> "42".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.vChannelNumber)).getText()) ? true : null);
	}

	@Test
	public void listsWaitingForTheChannelsImportThemOnce() throws Exception {
		AtomicInteger imports = new AtomicInteger();
		Thread[] waiting = new Thread[1];
		DataProvider provider = new DataProvider(Core.getInstance(RuntimeEnvironment.getApplication())) {
			// The import is synchronized. The first call starts the second thread and spins until
			// that thread is BLOCKED or has ended, so both callers are inside
			// checkChannelsAndWaitForImport at the same time.
			@Override
			public synchronized void initialChannelImport() {
				// a second list asks while this import runs
				if (imports.incrementAndGet() == 1) {
					waiting[0].start();
					while (waiting[0].isAlive() && waiting[0].getState() != Thread.State.BLOCKED) Thread.yield();
				}
				super.initialChannelImport();
			}
		};
		waiting[0] = new Thread(() -> provider.checkChannelsAndWaitForImport(new Fragment()));
		assertTrue(provider.checkChannelsAndWaitForImport(new Fragment()));
		// join makes sure the second call has returned before the imports are counted.
		waiting[0].join();
		// A count of 1 means the second caller, once it got the lock, did not run the import
		// again.
		assertEquals(1, imports.get());
	}
}
