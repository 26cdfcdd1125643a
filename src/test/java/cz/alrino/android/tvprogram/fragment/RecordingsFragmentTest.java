/*
 * Opens RecordingsFragment in HostActivity against a StubServer. It checks the grouped list, a
 * delete through the overflow menu, the sign-in path when no token is set, and the parsing of
 * recordings XML. Its own waitFor polls a BooleanSupplier every 50 ms for up to 200 tries, idling
 * the main looper each time. serverRecordings asks the server directly through ApiService, so the
 * test can compare what the screen shows with what the server holds.
 */
package cz.alrino.android.tvprogram.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cz.alrino.android.tvprogram.host.HostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cz.alrino.android.smartexecutor.ApiService;
import cz.alrino.android.smartexecutor.exception.ParseException;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.HostActivity;
import cz.alrino.android.tvprogram.api.ParserService;
import cz.alrino.android.tvprogram.api.RecordingsRequest;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.model.Recording;
import cz.alrino.android.tvprogram.model.Recordings;
import cz.alrino.android.tvprogram.stubserver.StubServer;
import cz.alrino.android.tvprogram.view.RecordingItemView;

import eu.inmite.android.fw.SL;

/**
 * The recordings screen: the signed-in user's recordings from the server, grouped, a delete that
 * reaches the server once its undo time is over; without sign-in, the sign-in page and its failure.
 */
@RunWith(HostRunner.class)
public class RecordingsFragmentTest {
	private StubServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new StubServer();
		mServer.start();
		SL.get(Config.class).setServerUrl(mServer.baseUrl());
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private HostActivity openRecordings() {
		Activity caller = Robolectric.buildActivity(Activity.class).create().get();
		// HostActivity.call starts its intent from the caller, and that intent, which names the
		// fragment to host, becomes the next started activity.
		HostActivity.call(caller, RecordingsFragment.class);
		return Robolectric.buildActivity(HostActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		fail("timed out");
	}

	private List<Recording> serverRecordings() throws Exception {
		return SL.get(ApiService.class).callApi(new RecordingsRequest()).getResult().getRecordings();
	}

	@Test
	public void listsTheSignedInUsersRecordingsAndDeletesOne() throws Exception {
		// The server accepts this token and Config sends it, so both the direct request and the
		// screen's load are signed in.
		mServer.acceptToken("key-test");
		SL.get(Config.class).setLoginToken("key-test");
		// Read before the delete: index 0 is the recording being watched and index 1 the planned
		// one, as the assertions below show.
		List<Recording> recordings = serverRecordings();
		HostActivity activity = openRecordings();
		RecyclerView list = activity.findViewById(R.id.list);
		// a header above each group: the one being watched, the planned one
		waitFor(() -> list.getAdapter().getItemCount() == 4);
		assertEquals(activity.getString(R.string.recording_header_replayed), ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		// Four items are two headers and two recordings, so the planned recording sits at child 3,
		// below its header at child 2.
		RecordingItemView planned = (RecordingItemView) list.getChildAt(3);
		String name = ((TextView) planned.findViewById(R.id.program_name)).getText().toString();
		assertEquals(recordings.get(1).getName(), name);

		planned.findViewById(R.id.btn_overflow).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The overflow opens a popup whose ListView holds MenuItem rows. The cancel item is found
		// by its id, not by its position.
		ListView menu = findListView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		assertNotNull(menu);
		int cancel = 0;
		while (((android.view.MenuItem) menu.getAdapter().getItem(cancel)).getItemId() != R.id.cancel) cancel++;
		menu.performItemClick(null, cancel, 0);
		waitFor(() -> list.getAdapter().getItemCount() == 3);
		// the undo time runs out: the server deletes it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The server is polled for its list. A checked exception is wrapped in AssertionError
		// because a BooleanSupplier cannot throw one.
		waitFor(() -> {
			try {
				return serverRecordings().size() == 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// The recording that remains on the server is the first one read at the start.
		assertEquals(recordings.get(0).getId(), serverRecordings().get(0).getId());
	}

	/**
	 * Depth-first search for the first ListView in the view tree; returns null if there is none.
	 */
	private static ListView findListView(View view) {
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findListView(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void notSignedInOpensTheSignInAndSaysSoWhenItFails() {
		HostActivity activity = openRecordings();
		Intent login = shadowOf(activity).getNextStartedActivity();
		// The sign-in is opened as a URI whose typ query parameter is login.
		assertEquals("login", login.getData().getQueryParameter("typ"));

		shadowOf(activity).setIsTaskRoot(false);
		// A cancelled sign-in result must show the sign-in-required toast and finish the activity.
		shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.sign_in_required), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	private static Recordings parse(String xml) throws Exception {
		// Encodes the string as UTF-8 and reads it through the app's ParserService.
		return SL.get(ParserService.class).read(Recordings.class, new InputStreamReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void recordingsXmlNeedsTheRootInfoAndKnownTypeLetters() throws Exception {
		// One recording with id 5, whose type letter is filled in by %s. The platnost element
		// carries porad, and the test below removes it.
		String item = "<p id=\"5\" o=\"2030-01-01 20:00:00\" d=\"2030-01-01 21:00:00\"><n>Film</n><t>%s</t><id_tv>1</id_tv><nn>1-1</nn>"
				+ "<platnost porad=\"1-1\" od=\"2030-01-01 21:00:00\" do=\"2030-01-15 21:00:00\"/></p>";
		assertEquals(5, parse("<a info=\"1\">" + String.format(item, "F") + "</a>").getRecordings().get(0).getId());
		// a failed recording: no play id
		assertTrue(parse("<a info=\"1\">" + String.format(item, "F").replace("porad=\"1-1\" od=\"2030", "od=\"2020") + "</a>").getRecordings().get(0).isFailed());
		// Each of these must throw ParseException: a root without info, and an unknown type letter
		// W.
		for (String bad : new String[] {"<a>" + String.format(item, "F") + "</a>", "<a info=\"1\">" + String.format(item, "W") + "</a>"}) {
			try {
				parse(bad);
				fail(bad);
			} catch (ParseException expected) {
			}
		}
	}
}
