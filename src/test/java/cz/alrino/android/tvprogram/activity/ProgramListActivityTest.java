package cz.alrino.android.tvprogram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ViewAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cz.alrino.android.tvprogram.host.HostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.fragment.ProgramListFragment;
import cz.alrino.android.tvprogram.model.Channel;
import cz.alrino.android.tvprogram.model.Program;
import cz.alrino.android.tvprogram.stubserver.StubServer;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;

/**
 * The programme list of a channel: today's stored programmes, the context menu's favourites and
 * recording, the reload when the network is back, the programme day that starts at 05:00 and the
 * return to today after 5 idle minutes.
 */
@RunWith(HostRunner.class)
public class ProgramListActivityTest {

	private static final int CHANNEL = 7;
	private DbHelper mDb;
	private long mNow;

	@Before
	public void setUp() {
		// the framework's clock (Time.setToNow) follows the real one, which SQLite's 'now' reads
		mNow = System.currentTimeMillis();
		SystemClock.setCurrentTimeMillis(mNow);
		mDb = Core.getInstance(RuntimeEnvironment.getApplication()).getDbHelper();
		mDb.truncateProgram();
		mDb.clearFavoriteProgramsItems();
		Channel channel = new Channel();
		channel.setId(CHANNEL);
		channel.setName("Seven");
		channel.setImage("seven.png");
		mDb.updateOrAddChannelItem(channel, 1);
	}

	/** Today's programme day (it starts at 05:00), with the given programmes stored and marked as downloaded. */
	private void store(String... namesAndHoursFromNow) {
		Time day = new Time();
		day.setToNow();
		day.monthDay -= day.hour < 5 ? 1 : 0;
		day.normalize(false);
		for (int i = 0; i < namesAndHoursFromNow.length; i += 2) {
			Program program = new Program();
			program.setName(namesAndHoursFromNow[i]);
			program.setChannelId(CHANNEL);
			program.setRecordable(true);
			long start = mNow / 1000 + Integer.parseInt(namesAndHoursFromNow[i + 1]) * 3600L;
			program.setStartSql(start);
			program.setEndSql(start + 3600);
			mDb.addNewProgramItem(day, program);
		}
		mDb.markChannelAsDownloaded(CHANNEL, day, mNow, false);
	}

	private ProgramListActivity open(Intent intent, Bundle state) {
		ActivityController<ProgramListActivity> controller = Robolectric.buildActivity(ProgramListActivity.class, intent);
		controller.create(state).start().postCreate(state);
		if (state != null) {
			controller.restoreInstanceState(state);
		}
		controller.resume().visible().windowFocusChanged(true);
		return controller.get();
	}

	/** The programmes the current page lists, once its background load has delivered them. */
	private List<Program> shown(ProgramListActivity activity) throws InterruptedException {
		List<Program> programs = new ArrayList<>();
		for (int i = 0; i < 100 && programs.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			ProgramListFragment fragment = activity.getCurrentFragment();
			ListAdapter adapter = fragment == null ? null : fragment.getListView().getAdapter();
			for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
				if (adapter.getItem(p) instanceof Program) {
					programs.add((Program) adapter.getItem(p));
				}
			}
		}
		return programs;
	}

	/** Long press on the list's row: the context menu. */
	private static AlertDialog contextMenu(ProgramListActivity activity, int position) {
		ListView list = activity.getCurrentFragment().getListView();
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void listShowsTodaysProgrammesOfTheChannelAndTheContextMenuStoresAFavourite() throws Exception {
		store("Ended", "-2", "Playing", "0", "Next", "1");
		ProgramListActivity activity = open(ProgramListActivity.getCallIntent(RuntimeEnvironment.getApplication(), CHANNEL), null);

		List<Program> programs = shown(activity);
		assertEquals(2, programs.size()); // the ended one waits behind the "show earlier programmes" header
		assertEquals("Playing", programs.get(0).getName());
		assertEquals("Next", programs.get(1).getName());

		// long press on the row of "Next" (the header is row 0), then "Add to favourites" in the context menu
		AlertDialog menu = contextMenu(activity, 2);
		int item = 0;
		while (!"Add to favourites".equals(((MenuItem) menu.getListView().getAdapter().getItem(item)).getTitle().toString())) {
			item++;
		}
		shadowOf(menu).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();

		Program stored = mDb.getProgram(CHANNEL, programs.get(1).getStartInMillis());
		assertTrue(stored.isFavorite());
		assertFalse(stored.isFavoriteRepeatable());
		assertFalse(mDb.getProgram(CHANNEL, programs.get(0).getStartInMillis()).isFavorite());
	}

	/** Other days follow the start of the first programme shown under the header row. */
	@Test
	public void theListReportsTheStartOfItsFirstShownProgramme() throws Exception {
		store("Playing", "0", "Next", "1", "Later", "2", "Film", "3", "News", "4", "Sport", "5", "Night", "6", "Late", "7");
		ProgramListActivity activity = open(ProgramListActivity.getCallIntent(RuntimeEnvironment.getApplication(), CHANNEL), null);
		List<Program> programs = shown(activity);
		ProgramListFragment fragment = activity.getCurrentFragment();
		ListView list = fragment.getListView();

		// the user scrolls "Later" (row 3) to the top and stops
		list.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(programs.get(2).getStartInMillis(), activity.getStartTime().toMillis(false));

		// today's data arrives again while "Playing" (row 1) is at the top
		list.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		activity.resetStartTime();
		fragment.resetPosition();
		fragment.onDataAvailable(programs.toArray(new Program[0]));
		assertEquals(programs.get(0).getStartInMillis(), activity.getStartTime().toMillis(false));
	}

	/** The start fetches the operator's remote settings: recordings are on, so a recordable programme can be recorded. */
	@Test
	public void afterTheStartTheContextMenuOffersRecording() throws Exception {
		store("Ended", "-2", "Playing", "0");
		ProgramListActivity activity = open(ProgramListActivity.getCallIntent(RuntimeEnvironment.getApplication(), CHANNEL), null);
		assertEquals(1, shown(activity).size()); // row 1, under the header

		ListAdapter menu = contextMenu(activity, 1).getListView().getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.getCount(); i++) titles.add(((MenuItem) menu.getItem(i)).getTitle().toString());
		assertTrue(titles.toString(), titles.contains(RuntimeEnvironment.getApplication().getString(R.string.program_record)));
	}

	/** A list left empty while offline (the server out of reach) loads once the default network is back. */
	@Test
	public void anEmptyListLoadsWhenTheNetworkComesBack() throws Exception {
		StubServer unreachable = new StubServer();
		unreachable.start();
		unreachable.stop();
		StubServer server = new StubServer();
		server.start();
		try {
			SL.get(Config.class).setServerUrl(unreachable.baseUrl());
			Channel dvojka = new Channel();
			dvojka.setId(2);
			dvojka.setName("Dvojka");
			mDb.updateOrAddChannelItem(dvojka, 0);
			ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
			NetworkInfo online = cm.getActiveNetworkInfo();
			Network network = cm.getActiveNetwork();
			shadowOf(cm).setActiveNetworkInfo(null);
			for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onLost(network);
			ProgramListActivity activity = open(ProgramListActivity.getCallIntent(RuntimeEnvironment.getApplication(), 2), null);
			// today's download fails: the page shows its error
			ViewAnimator message = null;
			for (long end = System.currentTimeMillis() + 30000; (message == null || message.getDisplayedChild() != 2) && System.currentTimeMillis() < end; Thread.sleep(50)) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				ProgramListFragment fragment = activity.getCurrentFragment();
				message = fragment == null ? null : fragment.getView().findViewById(R.id.vProgressMessageSwitcher);
			}
			assertEquals(2, message.getDisplayedChild());

			SL.get(Config.class).setServerUrl(server.baseUrl());
			shadowOf(cm).setActiveNetworkInfo(online);
			for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onAvailable(network);
			assertFalse(shown(activity).isEmpty());
		} finally {
			server.stop();
		}
	}

	@Test
	public void favouriteOnceRepeatedlyAndRemoved() throws Exception {
		store("News", "0", "Film", "1", "News", "2");
		ProgramListActivity activity = open(ProgramListActivity.getCallIntent(RuntimeEnvironment.getApplication(), CHANNEL), null);
		List<Program> programs = shown(activity);
		ProgramListFragment fragment = activity.getCurrentFragment();
		Program news = programs.get(0);

		// repeatedly: every "News" of the channel, not the film
		fragment.onContextItemSelectedHandle(new RoboMenuItem(4), news);
		assertTrue(mDb.getProgram(CHANNEL, programs.get(2).getStartInMillis()).isFavoriteRepeatable());
		assertFalse(mDb.getProgram(CHANNEL, programs.get(1).getStartInMillis()).isFavorite());

		// once: just this film
		fragment.onContextItemSelectedHandle(new RoboMenuItem(3), programs.get(1));
		Program film = mDb.getProgram(CHANNEL, programs.get(1).getStartInMillis());
		assertTrue(film.isFavorite());
		assertFalse(film.isFavoriteRepeatable());

		// removed: the menu of a favourite offers removal only
		RoboMenuItem remove = new RoboMenuItem(5);
		fragment.onContextItemSelectedHandle(remove, film);
		assertFalse(mDb.getProgram(CHANNEL, film.getStartInMillis()).isFavorite());
		assertTrue(mDb.getProgram(CHANNEL, news.getStartInMillis()).isFavorite());
	}

	@Test
	public void programmeDayStartsAt5() {
		final List<Intent> started = new ArrayList<>();
		ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public void startActivity(Intent intent) {
				started.add(intent);
			}
		};
		Time day = new Time(); // tomorrow, midnight (the clock only goes forward)
		day.setToNow();
		day.set(0, 0, 0, day.monthDay + 1, day.month, day.year);
		day.normalize(false);
		long midnight = day.toMillis(false);

		SystemClock.setCurrentTimeMillis(midnight + 2 * 3600000L); // 02:00: still the previous programme day
		ProgramListActivity.callProgramListActivity(context, CHANNEL, new Date(midnight - 24 * 3600000L), -1);
		SystemClock.setCurrentTimeMillis(midnight + 10 * 3600000L); // 10:00
		ProgramListActivity.callProgramListActivity(context, CHANNEL, new Date(midnight), -1);
		ProgramListActivity.callProgramListActivity(context, CHANNEL, new Date(midnight + 24 * 3600000L), -1);
		assertEquals(0, started.get(0).getIntExtra("mDayOffset", 99));
		assertEquals(0, started.get(1).getIntExtra("mDayOffset", 99));
		assertEquals(1, started.get(2).getIntExtra("mDayOffset", 99));
	}

	@Test
	public void afterFiveIdleMinutesTheListReturnsToToday() {
		int today = -SL.get(Config.class).getMinDayProgramOffset();
		Intent intent = ProgramListActivity.getCallIntent(RuntimeEnvironment.getApplication(), CHANNEL, 2, -1);

		Bundle recent = new Bundle();
		recent.putLong("lastUseTime", System.currentTimeMillis() - 60000);
		assertEquals(today + 2, open(intent, recent).getCurrentPosition());

		Bundle idle = new Bundle();
		idle.putLong("lastUseTime", System.currentTimeMillis() - ProgramListActivity.RESET_TIME - 60000);
		ProgramListActivity activity = open(intent, idle);
		assertEquals(today, activity.getCurrentPosition());
		assertNull(activity.getStartTime());
	}

	/** A listener added while a global message is handled (a page a screen opens) gets the next one; a removed one gets none. */
	@Test
	public void globalMessagesReachListenersAddedMeanwhileAndNotRemovedOnes() {
		GlobalHandlerService handler = SL.get(RuntimeEnvironment.getApplication(), GlobalHandlerService.class);
		List<String> got = new ArrayList<>(); // messages 1 and 2, the app's own ones aside
		Handler.Callback page = msg -> msg.what > 2 || got.add("page " + msg.what);
		Handler.Callback screen = msg -> {
			if (msg.what <= 2) got.add("screen " + msg.what);
			handler.addListener(page);
			return true;
		};
		handler.addListener(screen);
		handler.sendEmptyMessage(1);
		shadowOf(Looper.getMainLooper()).idle();
		handler.removeListener(screen);
		handler.sendEmptyMessage(2);
		shadowOf(Looper.getMainLooper()).idle();
		handler.removeListener(page);
		assertEquals(Arrays.asList("screen 1", "page 2"), got);
	}
}
