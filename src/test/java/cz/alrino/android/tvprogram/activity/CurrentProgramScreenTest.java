/*
 * Runs the launcher and the data provider against a local StubServer and a database seeded by
 * storePlaying. The seed holds one favourite channel, id 7, whose programme runs ten minutes
 * either side of now. The first test follows MainActivity's started intent into
 * CurrentProgramActivity and waits for its list to fill. The second drives
 * DataProviderForProgramFragment directly, asking once before its pane is attached and once after,
 * then waits for the pane to receive programmes. Both tests stop the server in finally, so a
 * failed assertion does not leave it running.
 */
package cz.alrino.android.tvprogram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.format.Time;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cz.alrino.android.tvprogram.host.HostRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.dao.DataProviderForProgramFragment;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.fragment.IProgramFragment;
import cz.alrino.android.tvprogram.model.Channel;
import cz.alrino.android.tvprogram.model.Program;
import cz.alrino.android.tvprogram.stubserver.StubServer;

import eu.inmite.android.fw.SL;

/**
 * The start: ProjectApp and the launcher reach what's on now, which lists the favourite channels
 * stored in the database with their current programme.
 */
@RunWith(HostRunner.class)
public class CurrentProgramScreenTest {

	@Test
	public void launcherOpensWhatsOnNowWithTheFavouriteChannels() throws Exception {
		StubServer server = new StubServer();
		server.start();
		try {
			storePlaying(server);
			MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(CurrentProgramActivity.class.getName(), next.getComponent().getClassName());
			CurrentProgramActivity screen = Robolectric.buildActivity(CurrentProgramActivity.class, next).setup().visible().get();
			ListView list = screen.findViewById(R.id.list);
			// Loading is asynchronous, so the test runs up to 100 rounds of advancing the main
			// looper 100 ms and sleeping 50 ms, stopping as soon as the list has a row.
			for (int i = 0; i < 100 && list.getCount() == 0; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}
			assertEquals(1, list.getCount());
			assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.vProgramName)).getText().toString().contains("Playing"));
		} finally {
			server.stop();
		}
	}

	/** A favourite channel with a programme playing now, stored as downloaded today. */
	private static Time storePlaying(StubServer server) {
		long now = System.currentTimeMillis();
		// Points Config at the local server before anything loads.
		SL.get(Config.class).setServerUrl(server.baseUrl());
		DbHelper db = Core.getInstance().getDbHelper();
		Channel channel = new Channel();
		channel.setId(7);
		channel.setName("Seven");
		channel.setFavorite(1);
		db.updateOrAddChannelItem(channel, 1);
		Time day = new Time();
		day.setToNow();
		Program program = new Program();
		program.setName("Playing");
		program.setChannelId(7);
		// Times are stored in seconds: with now at 1,000,000,000 ms, the programme runs from
		// 999,400 s to 1,000,600 s, which makes it current.
		program.setStartSql(now / 1000 - 600);
		program.setEndSql(now / 1000 + 600);
		db.addNewProgramItem(day, program);
		db.markChannelAsDownloaded(7, day, now, false);
		return day;
	}

	/** A list the provider reports to. */
	public static class Pane extends Fragment implements IProgramFragment {
		/**
		 * Stays null until onDataAvailable runs, so null means no result has arrived yet.
		 */
		Program[] mPrograms;
		@Override public void showProgress(CharSequence message, boolean isSmall) {}
		@Override public void onDataAvailable(Program[] programs) { mPrograms = programs; }
		@Override public void showError(CharSequence message) {}
	}

	@Test
	public void aLoadAskedBeforeTheListHasAScreenLetsALaterOneRun() throws Exception {
		StubServer server = new StubServer();
		server.start();
		try {
			Time day = storePlaying(server);
			Pane pane = new Pane();
			DataProviderForProgramFragment provider = new DataProviderForProgramFragment(Core.getInstance());
			provider.setTargetProgramFragment(pane);
			// This first request comes before the pane is attached to any activity; the test
			// checks that it doesn't keep the second request from delivering.
			provider.showProgramsForDay(day, Channel.FAVORITE_CHANNELS_GROUP_ID, false, false);
			Robolectric.setupActivity(FragmentActivity.class).getSupportFragmentManager().beginTransaction().add(pane, null).commitNow();
			provider.showProgramsForDay(day, Channel.FAVORITE_CHANNELS_GROUP_ID, false, false);
			// Uses the same bounded polling as the launcher test, ending once the pane has
			// programmes.
			for (int i = 0; i < 100 && pane.mPrograms == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}
			assertEquals("Playing", pane.mPrograms[0].getName());
		} finally {
			server.stop();
		}
	}
}
