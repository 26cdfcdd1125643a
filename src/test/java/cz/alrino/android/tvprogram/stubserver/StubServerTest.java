/*
 * Tests StubServer over real HTTP. Each test starts a new server, sends requests through the get
 * helper and parses the XML replies into element lists with items. get stores the status code in a
 * field, so each assertion on mCode refers to the request made just before it.
 */
package cz.alrino.android.tvprogram.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The programme server stand-in computes its answers: listings for the asked day and channels,
 * recordings that add/delete change, search by the query, 401 for an unknown token.
 */
public class StubServerTest {
	/**
	 * A new server is created in setUp and stopped in tearDown for every test.
	 */
	private StubServer mServer;
	/**
	 * Status code of the last request made by get. Each call overwrites it, so read it before the
	 * next request.
	 */
	private int mCode;

	@Before
	public void setUp() throws IOException {
		mServer = new StubServer();
		mServer.start();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void programmeOfTheAskedDayAndChannels() throws Exception {
		for (String day : new String[] {"2024-03-31", "2024-11-05"}) {
			// Channels 2 and 4 are asked for as a comma list. Every returned p item must carry one
			// of them in id_tv and a start (attribute o) on the asked day.
			List<Element> items = items(get("v6-program.php?datum=" + day + "&id_tv=2,4", null), "p");
			assertTrue(items.size() > 4);
			for (Element p : items) {
				assertTrue(p.getAttribute("o").startsWith(day));
				assertTrue(p.getAttribute("id_tv").matches("[24]"));
			}
			// each item runs until the next of its channel
			assertEquals(items.get(1).getAttribute("o"), items.get(0).getAttribute("d"));
		}
		// 31 March 2024 switched Prague to summer time; the day plan stays wall-clock time
		assertEquals("2024-03-31 06:00:00", items(get("v6-program.php?datum=2024-03-31&id_tv=2", null), "p").get(0).getAttribute("o"));
	}

	@Test
	public void recordingsAddAndDelete() throws Exception {
		int before = items(get("v6-nahravani.php", StubServer.ID_TOKEN), "p").size();
		// Takes the fourth listing item of channel 1 on a fixed day. Its start time, with the
		// space sent as %20, names the programme to record.
		String start = items(get("v6-program.php?datum=2030-01-02&id_tv=1", null), "p").get(3).getAttribute("o");
		get("v6-nahravani.php?datum=" + start.replace(" ", "%20") + "&id_tv=1&opakovani=0&nahrat=1", StubServer.ID_TOKEN);
		// A successful add answers 200. The recordings count then grows by one.
		assertEquals(200, mCode);
		List<Element> recs = items(get("v6-nahravani.php", StubServer.ID_TOKEN), "p");
		assertEquals(before + 1, recs.size());
		// The new recording is expected at the end of the list, with the start that was requested.
		Element added = recs.get(recs.size() - 1);
		assertEquals(start, added.getAttribute("o"));

		get("v6-nahravani.php?id=" + added.getAttribute("id") + "&nahrat=0&opakovani=1", StubServer.ID_TOKEN);
		// Deleting by the id the list reported brings the count back to its value before the add.
		assertEquals(before, items(get("v6-nahravani.php", StubServer.ID_TOKEN), "p").size());
		// a channel not recordable is refused with the message for the user
		String kids = items(get("v6-program.php?datum=2030-01-02&id_tv=5", null), "p").get(0).getAttribute("o");
		// The refusal body starts with an err element. Its 410 status makes get read it from the
		// error stream.
		assertTrue(get("v6-nahravani.php?datum=" + kids.replace(" ", "%20") + "&id_tv=5&nahrat=1", StubServer.ID_TOKEN).startsWith("<err>"));
		assertEquals(410, mCode);
	}

	@Test
	public void unknownTokenIsRefused() throws Exception {
		get("v6-nahravani.php", "someone-else");
		// The recordings endpoint and the channel list endpoint both check the token sent in the
		// POST body.
		assertEquals(401, mCode);
		get("v6-tv.php?locale=cs_CZ", "someone-else");
		assertEquals(401, mCode);
		// Registers the extra token with the server, after which the same request succeeds.
		mServer.acceptToken("someone-else");
		get("v6-nahravani.php", "someone-else");
		assertEquals(200, mCode);
	}

	@Test
	public void searchFiltersByTheQuery() throws Exception {
		// Search results are read as n elements that hold programme names.
		List<Element> found = items(get("v6-hledat.php?q=vlak", null), "n");
		assertEquals(1, found.size());
		assertEquals("Noční vlak", found.get(0).getTextContent());
		// accents and case aside; the original name counts too
		assertEquals(1, items(get("v6-hledat.php?q=DERNIER%20ETE", null), "n").size());
		// A query that matches nothing gives zero n elements.
		assertEquals(0, items(get("v6-hledat.php?q=xyz", null), "n").size());
	}

	/** POSTs the token as the app does when one is given, else GETs. */
	private String get(String path, String token) throws IOException {
		// The running server's base URL plus the relative path and its query string.
		HttpURLConnection c = (HttpURLConnection) new URL(mServer.baseUrl() + path).openConnection();
		// Setting doOutput and writing the form body makes HttpURLConnection send a POST. Without
		// a token the request stays a GET.
		if (token != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(("uzivatel=" + token).getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode performs the request. For codes of 400 and above the body is only on the
		// error stream, which is why the stream is chosen below.
		mCode = c.getResponseCode();
		// Drops a leading XML declaration, if there is one, so that checks such as
		// startsWith("<err>") see the body's first element.
		return new String((mCode < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8)
				.replaceFirst("^<\\?xml[^>]*>", "");
	}

	/**
	 * Parses the body as UTF-8 XML and returns every element with the given tag, at any depth, in
	 * document order.
	 */
	private static List<Element> items(String xml, String tag) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName(tag);
		List<Element> list = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
		return list;
	}
}
