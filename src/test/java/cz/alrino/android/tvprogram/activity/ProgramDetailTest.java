/*
 * Every test runs against a StubServer that setUp starts and tearDown stops, with Config pointed
 * at its base URL. Tests seed the database through store, which puts a channel 1 programme on
 * tomorrow's date in the Prague zone. They cover the detail screen filled from the server, its
 * long-press menu adding a favourite, and ParserService's rules for programme detail XML. They
 * also cover subtitle timing from the server's subtitle files, the video player keeping and
 * restoring its position, and the type filter hiding programme types from getProgramsForDay.
 * Asynchronous results are awaited by pumping the main looper until a text view shows the expected
 * text.
 */
package cz.alrino.android.tvprogram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.Time;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import cz.alrino.android.smartexecutor.exception.ParseException;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.api.ParserService;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.fragment.ProgramTypeFilterFragment;
import cz.alrino.android.tvprogram.host.HostRunner;
import cz.alrino.android.tvprogram.model.Program;
import cz.alrino.android.tvprogram.model.ProgramDetail;
import cz.alrino.android.tvprogram.stubserver.StubServer;
import cz.alrino.android.tvprogram.video.MyPlayer;
import cz.alrino.android.tvprogram.video.xml.Parser;
import cz.alrino.android.tvprogram.video.xml.Subtitles;

import eu.inmite.android.fw.SL;

/**
 * Programme detail from the server, its parse rules, trailer subtitles, the player's position and
 * the programme-type filter.
 */
@RunWith(HostRunner.class)
public class ProgramDetailTest {
	/**
	 * A new server is started for each test, so no server state carries between tests.
	 */
	private StubServer mServer;
	private DbHelper mDb;

	@Before
	public void setUp() throws Exception {
		mServer = new StubServer();
		mServer.start();
		SL.get(RuntimeEnvironment.getApplication(), Config.class).setServerUrl(mServer.baseUrl());
		mDb = Core.getInstance(RuntimeEnvironment.getApplication()).getDbHelper();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Stores a programme of channel 1 tomorrow (Prague time), as the stand-in plans it. */
	private Program store(String start, String end, String type, String name) throws Exception {
		// Times arrive as "HH:MM" and are completed to a full timestamp: "13:00" becomes
		// tomorrow's date followed by " 13:00:00".
		String day = LocalDate.now(ZoneId.of("Europe/Prague")).plusDays(1).toString();
		Program program = new Program();
		program.setChannelId(1);
		program.setStartXml(day + " " + start + ":00");
		program.setEndXml(day + " " + end + ":00");
		program.setType(type);
		program.setName(name);
		program.setDesc("stored text");
		// The day the programme is stored under is the start parsed from that timestamp.
		mDb.addNewProgramItem(program.getStart(), program);
		return program;
	}

	private static void waitFor(TextView view, String text) throws InterruptedException {
		// Up to 200 rounds of idling the main looper and sleeping 25 ms, about five seconds in
		// all; the final assert reports both texts if the wait runs out.
		for (int i = 0; i < 200 && !text.equals(view.getText().toString()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertEquals(text, view.getText().toString());
	}

	@Test
	public void detailShowsWhatTheServerServesForAStoredProgramme() throws Exception {
		// Reads the programme back from the database, so the intent carries the stored copy rather
		// than the object that was built.
		Program stored = mDb.getProgramsForDay(store("13:00", "15:00", "F", "Cesta do hor").getStart(), 1, false, false)[0];
		ProgramDetailActivity activity = Robolectric.buildActivity(ProgramDetailActivity.class,
				ProgramDetailActivity.getProgramDetailActivityIntent(RuntimeEnvironment.getApplication(), stored)).setup().get();

		// The long description differs from the "stored text" that store saved, so seeing it shows
		// the server's detail was loaded and displayed.
		waitFor(activity.findViewById(R.id.activity_program_detail_desc_long_v), "Starší bratr vezme mladšího na chatu, kde je zastihne sněhová bouře.");
		assertEquals("Cesta do hor", ((TextView) activity.findViewById(R.id.activity_program_detail_name_v)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.activity_program_detail_actors_v)).getText().toString().contains("Eva Malá"));
	}

	@Test
	public void detailsLongPressMenuStoresAFavourite() throws Exception {
		Program program = store("13:00", "15:00", "F", "Cesta do hor");
		ProgramDetailActivity activity = Robolectric.buildActivity(ProgramDetailActivity.class,
				ProgramDetailActivity.getProgramDetailActivityIntent(RuntimeEnvironment.getApplication(), program)).setup().get();

		((ViewGroup) activity.getCurrentFragment().getView()).getChildAt(0).performLongClick();
		// A long press on the first child of the fragment's view opens a list dialog, and its
		// first item adds the programme to favourites.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Add to favourites", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The programme is looked up by channel and start time in milliseconds, the same pair
		// store saved it under.
		assertTrue(mDb.getProgram(1, program.getStartInMillis()).isFavorite());
	}

	@Test
	public void detailNeedsItsNameAndCompleteTrailers() throws Exception {
		ParserService parser = SL.get(ParserService.class);
		// A detail holding only a name parses: rating reads as -1, with no trailers and no
		// playable recording.
		ProgramDetail bare = parser.read(ProgramDetail.class, reader("<a><n>Zprávy</n></a>"));
		assertEquals("Zprávy", bare.getName());
		assertEquals(-1, bare.getRating(), 0);
		assertEquals(0, bare.getTrailersCount());
		assertFalse(bare.getRecordingInfo().isPlayable());

		// Each case must throw ParseException: the first has no name element, and the other two
		// have a name but an incomplete trailer.
		for (String xml : new String[] {"<a><b>News</b></a>",
				"<a><n>Film</n><v popis=\"Upoutávka\"/></a>",
				"<a><n>Film</n><v popis=\"Upoutávka\"><vv w=\"640\" popis=\"MP4\"/></v></a>"}) {
			try {
				parser.read(ProgramDetail.class, reader(xml));
				fail(xml);
			} catch (ParseException expected) {
			}
		}
	}

	/**
	 * UTF-8 is used for both the bytes and the reader, so accented text survives the round trip.
	 */
	private static InputStreamReader reader(String xml) {
		return new InputStreamReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	@Test
	public void subtitlesLastTheirLengthAndTwoSecondsMore() {
		Subtitles subtitles = Parser.getSubtitles(mServer.baseUrl() + "titulky/0.xml");
		assertEquals(List.of(1000L, 5000L), subtitles.getStartMilis());
		assertEquals(List.of(5000L, 5000L), subtitles.getLengthMilis());
		assertEquals("Dobrý den.\nVítejte na horách.", subtitles.getText().get(0));
		// fractions of a second count
		Subtitles night = Parser.getSubtitles(mServer.baseUrl() + "titulky/1.xml");
		// A start of 2500 ms shows that half a second is kept rather than dropped.
		assertEquals(List.of(2500L), night.getStartMilis());
		assertEquals(List.of(3500L), night.getLengthMilis());
	}

	@Test
	public void playerKeepsItsPositionWhenRecreated() {
		ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
				VideoPlayerActivity.createIntent(Robolectric.buildActivity(Activity.class).get(), "http://127.0.0.1/trailer.mp4", null)).setup();
		// Seeking before pause gives saveInstanceState a position to store.
		controller.get().getVideoView().seekTo(42000);
		Bundle state = new Bundle();
		controller.pause().saveInstanceState(state);

		// create(state) with the saved bundle plays the part of the system recreating the
		// activity.
		VideoPlayerActivity recreated = Robolectric.buildActivity(VideoPlayerActivity.class, controller.getIntent()).create(state).get();
		assertEquals(42000, recreated.getVideoView().getCurrentPosition());
	}

	@Test
	public void playerSeeksBackToThePauseOnlyOnceAndItsSubtitlesGoOnAfterAPause() throws Exception {
		ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
				VideoPlayerActivity.createIntent(Robolectric.buildActivity(Activity.class).get(), "http://127.0.0.1/trailer.mp4", mServer.baseUrl() + "titulky/0.xml")).setup();
		MyPlayer video = controller.get().getVideoView();
		TextView sub = controller.get().findViewById(R.id.sub);
		video.seekTo(2000);
		waitFor(sub, "Dobrý den.\nVítejte na horách.");
		controller.pause().resume();
		// After pause and resume the player must seek back to where it was paused, which is 2000
		// ms.
		assertEquals(2000, video.getCurrentPosition());

		// later the user pauses, seeks on and plays again
		video.pause();
		// Pausing stops the subtitle loop, and the sleep lets it end before playback restarts.
		Thread.sleep(300); // the subtitle loop ends
		video.seekTo(7000);
		video.start();
		// The new seek to 7000 must stand, because the old pause position is restored only once.
		assertEquals(7000, video.getCurrentPosition());
		waitFor(sub, "Zítra vyrazíme brzy ráno.");
		controller.pause();
	}

	@Test
	public void typeFilterHidesTypesFromTheList() throws Exception {
		Time day = store("13:00", "15:00", "F", "Cesta do hor").getStart();
		store("19:00", "20:00", "Z", "Události");
		ProgramTypesListActvity activity = Robolectric.buildActivity(ProgramTypesListActvity.class).setup().get();
		ProgramTypeFilterFragment fragment = (ProgramTypeFilterFragment) activity.getCurrentFragment();

		// untick the first type, films
		fragment.getListView().performItemClick(fragment.getAdapter().getView(0, null, fragment.getListView()), 0, 0);
		assertEquals(List.of("Události"), names(day));
		// select_all makes both stored programmes disappear from the list, and reset brings both
		// back.
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.select_all));
		assertEquals(List.of(), names(day));
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.reset));
		assertEquals(List.of("Cesta do hor", "Události"), names(day));
	}

	private List<String> names(Time day) {
		List<String> names = new ArrayList<>();
		for (Program p : mDb.getProgramsForDay(day, 1, false, false)) {
			names.add(p.getName());
		}
		return names;
	}
}
