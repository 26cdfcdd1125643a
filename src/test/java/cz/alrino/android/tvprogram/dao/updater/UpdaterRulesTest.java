/*
 * Serves the updaters from a JDK HttpServer on the loopback interface. Each request path picks a
 * body from mAnswers, and every response carries the status in mCode, so a test sets both before
 * calling an updater. The tests check that incomplete channel lists are rejected and that
 * programme items off the requested day are dropped. They also check that a change notice makes a
 * downloaded day due again, that Program parses times correctly from two threads at once, and that
 * HTTP codes map to exception types and localised messages.
 */
package cz.alrino.android.tvprogram.dao.updater;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.text.format.Time;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import cz.alrino.android.tvprogram.host.HostRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import cz.alrino.android.smartexecutor.ApiService;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.DateTimeUtil;
import cz.alrino.android.tvprogram.dao.DataProvider;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.exception.ForceUpdateRequiredException;
import cz.alrino.android.tvprogram.exception.GoneException;
import cz.alrino.android.tvprogram.exception.MissingChannelException;
import cz.alrino.android.tvprogram.exception.ServerApiError;
import cz.alrino.android.tvprogram.exception.ServerError;
import cz.alrino.android.tvprogram.model.Program;

import eu.inmite.android.fw.SL;

/**
 * The updaters' rules on the server's answers (set per request here) and the user messages of its
 * error codes.
 */
@RunWith(HostRunner.class)
public class UpdaterRulesTest {
	/**
	 * Keys are request paths without the leading slash, such as "v6-tv.php". A path with no entry
	 * gets an empty body.
	 */
	private final Map<String, String> mAnswers = new HashMap<>();
	/**
	 * JUnit makes a new instance for each test, so every test starts at 200 and only assertError
	 * changes it.
	 */
	private int mCode = 200;
	private HttpServer mServer;
	private Context mContext;
	private DbHelper mDb;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the server
		// URL.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", ex -> {
			// substring(1) drops the "/" that starts every request path, so the path matches the
			// keys of mAnswers.
			byte[] body = mAnswers.getOrDefault(ex.getRequestURI().getPath().substring(1), "").getBytes(UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// For an empty body, -1 tells HttpServer that no body follows; a length of 0 would
			// mean chunked encoding instead.
			ex.sendResponseHeaders(mCode, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		mServer.start();
		mContext = RuntimeEnvironment.getApplication();
		SL.get(Config.class).setServerUrl("http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
		mDb = Core.getInstance().getDbHelper();
		// The database is shared with other tests. Channels, favourites and programmes are cleared
		// here because the checks below count rows from zero.
		mDb.removeAllFavoritesChannels();
		mDb.clearOldChannels(Integer.MAX_VALUE);
		mDb.truncateProgram();
	}

	@After
	public void tearDown() {
		// Stopping with no delay frees the port before the next test binds a new one.
		mServer.stop(0);
	}

	@Test
	public void channelImportIsRejectedUnlessTheListIsWhole() throws Exception {
		String one = "<a id=\"1\"><n>One</n><o>1.png</o><p>A</p></a>", two = "<a id=\"2\"><n>Two</n><o>2.png</o><p>A</p></a>";
		assertImportRejected("<s p=\"500\" loga=\"l/\">" + one + "</s>"); // no channel 2
		assertImportRejected("<s p=\"499\" loga=\"l/\">" + one + two + "</s>"); // fewer declared than 500
		// Neither rejected list may leave any of its channels behind, even though both held a
		// valid channel 1.
		assertEquals(0, mDb.getChannelsCount());

		mAnswers.put("v6-tv.php", "<s p=\"500\" loga=\"l/\">" + one + two + "</s>");
		// With both channels present the import goes through, and the version passed in is then
		// saved in Config.
		new ChannelUpdater(mDb, mContext).setCurrentChannelVersion(3).doUpdate();
		assertEquals(2, mDb.getChannelsCount());
		assertEquals(3, SL.get(Config.class).getCurrentChannelsVersion());
	}

	/**
	 * Only MissingChannelException is caught. A successful import reaches fail(), and any other
	 * exception propagates and fails the test.
	 */
	private void assertImportRejected(String xml) throws Exception {
		mAnswers.put("v6-tv.php", xml);
		try {
			new ChannelUpdater(mDb, mContext).setCurrentChannelVersion(3).doUpdate();
			fail();
		} catch (MissingChannelException expected) {
		}
	}

	@Test
	public void programmeItemsOutsideTheDayAreSkipped() throws Exception {
		Time day = DateTimeUtil.getDate(0);
		LocalDate d = LocalDate.parse(day.format("%Y-%m-%d"));
		// Items dated two days before and two days after the requested day are both in the answer,
		// so both directions of the filter are checked.
		downloadDay(day, item(d, "In") + item(d.minusDays(2), "Before") + item(d.plusDays(2), "After"));
		Program[] stored = mDb.getProgramsForDay(day, 7, true, false);
		assertEquals(1, stored.length);
		assertEquals("In", stored[0].getName());
	}

	@Test
	public void aChangeOfADownloadedDayFetchesItAgain() throws Exception {
		Time day = DateTimeUtil.getDate(0);
		DataProvider provider = Core.getInstance().getDataProvider();
		downloadDay(day, item(LocalDate.parse(day.format("%Y-%m-%d")), "In"));
		// Once the day is stored, the provider returns no task for it.
		assertNull(provider.updateProgramDayTask(day, new int[] {7}));

		// The notice lists channel 7 for the downloaded day with a time later than the listing's
		// 2024-01-01 creation time. The assertNotNull below then expects the day to be due again.
		mAnswers.put("v6-program_zmeny.php", "<tv-zmeny><zmeny datum=\"" + day.format("%Y-%m-%d") + "\"><zmena id_tv=\"7\">2024-01-02 00:00:00</zmena></zmeny></tv-zmeny>");
		ProgramUpdatesUpdater changes = new ProgramUpdatesUpdater(mContext, mDb);
		changes.setChannelsIds(new int[] {7});
		changes.doUpdate();
		assertNotNull(provider.updateProgramDayTask(day, new int[] {7}));
	}

	/** Downloads the day of channel 7 from a listing created on 1 January 2024. */
	private void downloadDay(Time day, String items) throws Exception {
		mAnswers.put("v6-program.php", "<a p=\"3\" t=\"2024-01-01 00:00:00\">" + items + "</a>");
		assertTrue(Core.getInstance().getDataProvider().updateProgramDayTask(day, new int[] {7}).doUpdate());
	}

	private static String item(LocalDate day, String name) {
		// Each item runs from 10:00 to 11:00 on the given date, for channel 7.
		return "<p o=\"" + day + " 10:00:00\" d=\"" + day + " 11:00:00\" id_tv=\"7\"><n>" + name + "</n><t>F</t></p>";
	}

	@Test
	public void programmeTimesReadByTwoUpdatesAtOnceStayRight() throws Exception {
		// Two different times are used, so a value parsed on one thread that leaks into the other
		// shows up as a mismatch.
		String[] times = {"2030-01-01 20:00:00", "2031-07-15 06:30:00"};
		AtomicInteger wrong = new AtomicInteger();
		Thread[] updates = new Thread[2];
		for (int k = 0; k < 2; k++) {
			String time = times[k];
			// Each expected value is computed here on the test thread, before either worker
			// starts.
			long expected = DateTimeUtil.parseXmlDateTime(time);
			updates[k] = new Thread(() -> {
				Program program = new Program();
				// Each thread reuses its own Program over 5000 rounds. Any wrong value can then
				// only come from state the two threads share behind setStartXml, and the rounds
				// make overlapping calls likely.
				for (int i = 0; i < 5000; i++) {
					try {
						program.setStartXml(time);
						if (program.getStartInMillis() != expected) wrong.incrementAndGet();
					} catch (Exception e) {
						// An exception counts as a wrong result as well.
						wrong.incrementAndGet();
					}
				}
			});
			updates[k].start();
		}
		// The workers are joined before the count is read, so every increment is seen.
		for (Thread update : updates) update.join();
		assertEquals(0, wrong.get());
	}

	@Test
	public void serverErrorsReachTheUserAsTheirCodeMeans() throws Exception {
		// Codes 500 and 503 both give ServerError but expect different messages, so the message
		// has to come from the code and not only from the type.
		assertError(410, GoneException.class, R.string.error_detail_gone);
		assertError(426, ForceUpdateRequiredException.class, R.string.error_app_outdated);
		assertError(500, ServerError.class, R.string.error_server_error);
		assertError(503, ServerError.class, R.string.error_server_maintenance);
		assertError(401, ServerApiError.class, R.string.error_logged_out);
	}

	private void assertError(int code, Class<?> type, int message) throws Exception {
		mCode = code;
		try {
			// The body is empty for every path, so the status code alone decides the outcome.
			new StatusInfoUpdater().get();
			fail();
		} catch (ServerApiError e) {
			assertEquals(type, e.getClass());
			assertEquals(mContext.getString(message), SL.get(ApiService.class).getLocalisedErrorMessage(e).toString());
		}
	}
}
