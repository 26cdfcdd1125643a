/*
 * Stands in for the operator's programme server (the HTTP API ServerConnector calls, the channel
 * logos, trailer subtitles and the web player's start page). It answers on 127.0.0.1 from the
 * data in stubserver.txt: listings are computed per date from each channel's day plan in Prague
 * time, recordings are in-memory state, and a token it does not know gets 401.
 */
package cz.alrino.android.tvprogram.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The constructor parses stubserver.txt once into channels, day plans, details, trailers and
 * recordings. Each request then goes through handle, which checks the token, picks a handler by
 * path and answers with XML, HTML, PNG or WAV. Programmes are never stored: listing rebuilds them
 * per channel and day from the plan, so ids and recordings identify a programme by its channel and
 * start minute.
 */
public class StubServer {
	/** ID token the local Google sign-in stand-in hands out; accepted from the start. */
	public static final String ID_TOKEN = "local-google-id-token";
	/**
	 * Listings, start times and "today" all use this zone, so a day's programme follows the same
	 * wall-clock plan whatever the host's zone is.
	 */
	static final ZoneId PRAGUE = ZoneId.of("Europe/Prague");
	static final DateTimeFormatter XML_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * Gives programme ids minute precision, so an id reads "<channel id>-<yyyyMMddHHmm>".
	 */
	static final DateTimeFormatter ID_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
	/** Type letters of the programme items and their names in the detail. */
	static final Map<String, String> TYPES = Map.of("F", "Film", "S", "Seriál", "Z", "Zprávy", "U", "Publicistika",
			"L", "Zábava", "M", "Hudba", "D", "Dokument", "O", "Sport", "Q", "Pro děti", "X", "Ostatní");
	/** Days a recording stays playable after its end. */
	static final int PLAYABLE_DAYS = 14;

	/**
	 * Built from a C line, with the colour parsed as hexadecimal. x must be true for the channel
	 * to accept a recording (see recordings), and numbers is null for the filler channels of an F
	 * line.
	 */
	record Channel(int id, String name, int rgb, String category, String group, int fav, boolean x, boolean y, String numbers) {}
	/**
	 * One plan entry: the time it starts each day, its type letter (a key of TYPES), the name used
	 * to look up the detail, the series (empty when there is none) and the description.
	 */
	record Slot(LocalTime at, String type, String name, String serie, String desc) {}
	/**
	 * A plan entry placed on a concrete day. Its id depends only on channel and start, so
	 * rebuilding a listing yields the same id again.
	 */
	record Prog(Channel ch, ZonedDateTime start, ZonedDateTime end, Slot slot) {
		String id() { return ch.id() + "-" + start.format(ID_TIME); }
	}
	/**
	 * id is the key in mRecordings, prog is the recorded programme, pauza is the stored play
	 * position sent back in the list, and repeat is the flag from the request.
	 */
	static class Rec {
		int id, pauza;
		Prog prog;
		boolean repeat;
	}

	/**
	 * This set is concurrent because acceptToken and acceptedTokens run outside the lock that
	 * handle holds while it reads the set.
	 */
	private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
	private final Map<Integer, Channel> mChannels = new LinkedHashMap<>();
	/**
	 * Keyed by channel id as text; the "*" plan serves every channel that has no plan of its own.
	 */
	private final Map<String, List<Slot>> mPlans = new HashMap<>();
	/**
	 * Holds the whole D line, keyed by programme name; detail and search read it by field index.
	 */
	private final Map<String, String[]> mDetails = new HashMap<>();
	/** Names of the programmes with a trailer; its subtitle file is titulky/<index>.xml. */
	private final List<String> mTrailers = new ArrayList<>();
	/**
	 * Holds all T lines of one programme in file order, each giving a subtitle's begin at index 2,
	 * its duration at 3 and its text at 4.
	 */
	private final Map<String, List<String[]>> mSubtitles = new HashMap<>();
	/**
	 * Sorted so that the recording list comes out in ascending id order.
	 */
	private final Map<Integer, Rec> mRecordings = new TreeMap<>();
	/**
	 * Load time, reported as the time of every change and as the listings' creation time, so the
	 * app sees no new change until the server is rebuilt.
	 */
	private final ZonedDateTime mCreated = ZonedDateTime.now(PRAGUE).withNano(0);
	private String[] mStatus;
	private String mProviders;
	/**
	 * Ids only grow, so the id of a deleted recording is never handed out again while this
	 * instance lives.
	 */
	private int mNextRecId = 1;
	private HttpServer mServer;
	private ExecutorService mExecutor;

	public StubServer() {
		mTokens.add(ID_TOKEN);
		List<String[]> recordings = new ArrayList<>();
		// The resource must be on the classpath; without it the reader gets null and the
		// constructor throws.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(StubServer.class.getResourceAsStream("/stubserver.txt"), UTF_8))) {
			for (String line; (line = in.readLine()) != null; ) {
				if (line.isEmpty() || line.startsWith("#")) continue;
				// The limit of -1 keeps trailing empty fields, so an empty last field, such as a
				// missing series, still gives the full field count.
				String[] f = line.split(";", -1);
				switch (f[0]) {
					case "S" -> mStatus = f;
					case "K" -> mProviders = f[1];
					case "C" -> mChannels.put(Integer.parseInt(f[1]), new Channel(Integer.parseInt(f[1]), f[2], Integer.parseInt(f[3], 16),
							f[4], f[5], Integer.parseInt(f[6]), f[7].equals("1"), f[8].equals("1"), f[9]));
					case "F" -> {
						// Adds filler channels until there are f[1] in all, counting those already
						// read, with ids from f[2] upward. For example, f[1] = 50 after 10 C lines
						// adds 40 channels named "<f[3]> 1" to "<f[3]> 40". If that count is
						// already reached, n is zero or less and no channel is added.
						for (int i = 0, n = Integer.parseInt(f[1]) - mChannels.size(), id = Integer.parseInt(f[2]); i < n; i++, id++) {
							// The hue steps by 0.13 per channel at fixed saturation and
							// brightness, and HSBtoRGB uses only its fractional part, so each
							// filler gets its own muted colour.
							mChannels.put(id, new Channel(id, f[3] + " " + (i + 1), Color.HSBtoRGB(i * 0.13f, 0.35f, 0.75f), f[4], f[5], 0, false, false, null));
						}
					}
					// Slots are appended in file order, and listing treats that order as their
					// order through the day.
					case "P" -> mPlans.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new Slot(LocalTime.parse(f[2]), f[3], f[4], f[5], f[6]));
					case "D" -> mDetails.put(f[1], f);
					case "T" -> {
						// A trailer's index is the position of the first T line carrying its name,
						// and the subtitle and video URLs use that index.
						if (!mTrailers.contains(f[1])) mTrailers.add(f[1]);
						mSubtitles.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f);
					}
					// R lines are kept aside and applied after the whole file is read, so an R
					// line may come before the C and P lines it depends on.
					case "R" -> recordings.add(f);
					// An unknown record letter stops the server from being built.
					default -> throw new IllegalStateException("stubserver.txt: " + line);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		LocalDate today = LocalDate.now(PRAGUE);
		for (String[] f : recordings) {
			// R fields are channel id, day offset from today, time of day, repeat flag ("1") and
			// play position. The recording takes whatever programme runs at that moment, so offset
			// -1 with 21:30 records the programme that ran yesterday at 21:30.
			Rec r = record(running(Integer.parseInt(f[1]), today.plusDays(Integer.parseInt(f[2])).atTime(LocalTime.parse(f[3])).atZone(PRAGUE)), f[4].equals("1"));
			r.pauza = Integer.parseInt(f[5]);
		}
	}

	public static void main(String[] args) throws IOException {
		StubServer server = new StubServer();
		server.start();
		System.out.println("Programme server stand-in at " + server.baseUrl() + " - accepted token: " + ID_TOKEN);
	}

	public void start() throws IOException {
		// Port 0 lets the system pick a free loopback port. baseUrl reads that port back, so
		// baseUrl works only after start.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Four threads accept requests, but handle is synchronized, so the requests run one at a
		// time.
		mExecutor = Executors.newFixedThreadPool(4);
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public void stop() {
		// Stops at once, without waiting for exchanges in progress.
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** The base URL the app's server setting takes, ending with '/'. */
	public String baseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	/** Adds a token the server accepts (e.g. a login token the app was given). */
	public void acceptToken(String token) {
		mTokens.add(token);
	}

	/** The tokens it accepts: the sign-in stand-in's ID token and every registered one. */
	public Set<String> acceptedTokens() {
		return mTokens;
	}

	//region Programme data

	/** The programme of a channel for a day (Prague time): each plan item runs until the next. */
	List<Prog> listing(Channel ch, LocalDate day) {
		// A channel with no plan of its own falls back to "*". With neither plan, plan is null and
		// the request ends as a 400 through handle.
		List<Slot> plan = mPlans.getOrDefault(String.valueOf(ch.id()), mPlans.get("*"));
		List<Prog> progs = new ArrayList<>();
		for (int i = 0; i < plan.size(); i++) {
			// Each slot ends where the next one begins, and the last slot runs to the first slot's
			// time on the following day. With slots at 06:00, 12:00 and 20:00, the 20:00 programme
			// ends at 06:00 the next day.
			LocalDateTime end = i + 1 < plan.size() ? day.atTime(plan.get(i + 1).at()) : day.plusDays(1).atTime(plan.get(0).at());
			progs.add(new Prog(ch, day.atTime(plan.get(i).at()).atZone(PRAGUE), end.atZone(PRAGUE), plan.get(i)));
		}
		return progs;
	}

	/** The programme running on the channel at the time, or null. */
	Prog running(int channelId, ZonedDateTime time) {
		Channel ch = mChannels.get(channelId);
		if (ch == null) return null;
		// Yesterday's listing is searched too, because its last programme runs past midnight. With
		// the plan above, a time of 02:00 finds yesterday's 20:00 programme. The start is
		// inclusive and the end exclusive.
		for (int d = -1; d <= 0; d++) {
			for (Prog p : listing(ch, time.toLocalDate().plusDays(d))) {
				if (!time.isBefore(p.start()) && time.isBefore(p.end())) return p;
			}
		}
		return null;
	}

	Prog byId(String id) {
		// Takes the channel id and the minute from the id and returns the programme running then,
		// so any minute inside a programme resolves to that programme.
		String[] f = id.split("-");
		return running(Integer.parseInt(f[0]), LocalDateTime.parse(f[1], ID_TIME).atZone(PRAGUE));
	}

	Rec record(Prog p, boolean repeat) {
		// A programme keeps one recording: asking again only updates its repeat flag.
		Rec r = find(p);
		if (r == null) {
			r = new Rec();
			r.id = mNextRecId++;
			r.prog = p;
			mRecordings.put(r.id, r);
		}
		r.repeat = repeat;
		return r;
	}

	Rec find(Prog p) {
		for (Rec r : mRecordings.values()) {
			// Matches by programme id, because listings are rebuilt on each call and their Prog
			// objects differ.
			if (r.prog.id().equals(p.id())) return r;
		}
		return null;
	}

	static String fold(String s) {
		// NFD splits each accented letter into a base letter plus a mark; the marks are then
		// dropped and the text lower-cased, so "Seriál" folds to "serial".
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}
	//endregion

	//region HTTP

	private synchronized void handle(HttpExchange ex) throws IOException {
		// The lock serialises all requests, so no two of them change mRecordings, mNextRecId or a
		// Rec at once.
		try {
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			// Form fields of a POST are merged over the query, so a body field wins over a query
			// field of the same name.
			if ("POST".equals(ex.getRequestMethod())) q.putAll(params(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
			// Dropping the leading '/' turns the root path into "", which answers "ok".
			String path = ex.getRequestURI().getPath().substring(1);
			String token = q.get("uzivatel");
			// A token that is given must be known. Without a token only the recordings path is
			// refused, and every other path answers anonymously.
			if (token != null ? !mTokens.contains(token) : path.equals("v6-nahravani.php")) {
				send(ex, 401, "text/plain", "unknown user");
				return;
			}
			switch (path) {
				case "" -> send(ex, 200, "text/plain", "ok");
				case "status.php" -> status(ex, Integer.parseInt(q.get("v")));
				case "v6-tv.php" -> xml(ex, channels());
				case "v6-program.php" -> xml(ex, program(LocalDate.parse(q.get("datum")), ids(q.get("id_tv"))));
				case "v6-program_zmeny.php" -> xml(ex, changes(ids(q.get("id_tv"))));
				case "v6-hledat.php" -> xml(ex, search(q.getOrDefault("q", "")));
				case "v6-porad.php" -> {
					Prog p = q.containsKey("id") ? byId(q.get("id"))
							: running(Integer.parseInt(q.get("id_tv")), LocalDateTime.parse(q.get("datum"), XML_TIME).atZone(PRAGUE));
					if (p == null) send(ex, 404, "text/plain", "no such programme");
					else xml(ex, detail(p, token != null));
				}
				case "v6-nahravani.php" -> recordings(ex, q);
				case "v6-lepsitv.php" -> send(ex, 200, "text/html; charset=utf-8", player(q));
				default -> files(ex, path);
			}
		} catch (RuntimeException e) {
			// Bad or missing parameters, such as a failing parseInt, a null id list or an
			// unparsable date, end here as a 400 carrying the exception text.
			send(ex, 400, "text/plain", String.valueOf(e));
		}
	}

	private void status(HttpExchange ex, int version) throws IOException {
		// From the S line, index 1 is the lowest version accepted, and a client below it gets 426;
		// indexes 2 to 5 are passed through unchanged.
		if (version < Integer.parseInt(mStatus[1])) {
			send(ex, 426, "text/plain", "update required");
			return;
		}
		xml(ex, "<s><v>" + mStatus[2] + "</v><vn>" + mStatus[3] + "</vn><url>" + baseUrl() + "v6-lepsitv.php?typ=home</url><cv>"
				+ mStatus[4] + "</cv><du>" + mStatus[5] + "</du></s>");
	}

	private String channels() {
		StringBuilder b = new StringBuilder("<s p=\"" + mChannels.size() + "\" loga=\"" + baseUrl() + "loga/\" k=\"" + esc(mProviders) + "\">");
		for (Channel c : mChannels.values()) {
			b.append("<a id=\"").append(c.id()).append("\" c=\"").append(c.group()).append('"');
			// Optional attributes appear only when set: f for a positive fav, x and y only when
			// true, and k only for channels that have numbers.
			if (c.fav() > 0) b.append(" f=\"").append(c.fav()).append('"');
			if (c.x()) b.append(" x=\"1\"");
			if (c.y()) b.append(" y=\"1\"");
			if (c.numbers() != null) b.append(" k=\"").append(esc(c.numbers())).append('"');
			b.append("><n>").append(esc(c.name())).append("</n><o>").append(c.id()).append(".png</o><p>").append(esc(c.category())).append("</p></a>");
		}
		return b.append("</s>").toString();
	}

	private String program(LocalDate day, List<Channel> channels) {
		StringBuilder b = new StringBuilder();
		int count = 0;
		for (Channel c : channels) {
			for (Prog p : listing(c, day)) {
				count++;
				b.append("<p o=\"").append(p.start().format(XML_TIME)).append("\" d=\"").append(p.end().format(XML_TIME))
						.append("\" id_tv=\"").append(c.id()).append("\" x=\"").append(c.x() ? 1 : 0).append("\"><n");
				if (!p.slot().serie().isEmpty()) b.append(" u=\"").append(p.slot().serie()).append('"');
				b.append('>').append(esc(p.slot().name())).append("</n><t>").append(p.slot().type()).append("</t><k>").append(esc(p.slot().desc())).append("</k></p>");
			}
		}
		// p counts the programmes of all requested channels together, and t is always the load
		// time.
		return "<a p=\"" + count + "\" t=\"" + mCreated.format(XML_TIME) + "\">" + b + "</a>";
	}

	/** Every programme day the app may hold changed when this server loaded its data. */
	private String changes(List<Channel> channels) {
		StringBuilder b = new StringBuilder("<tv-zmeny>");
		LocalDate today = LocalDate.now(PRAGUE);
		// Runs from yesterday to mStatus[5] - 1 days ahead. With 7 that makes 8 dates, each
		// marking every requested channel as changed at the load time.
		for (int d = -1; d < Integer.parseInt(mStatus[5]); d++) {
			b.append("<zmeny datum=\"").append(today.plusDays(d)).append("\">");
			for (Channel c : channels) {
				b.append("<zmena id_tv=\"").append(c.id()).append("\">").append(mCreated.format(XML_TIME)).append("</zmena>");
			}
			b.append("</zmeny>");
		}
		return b.append("</tv-zmeny>").toString();
	}

	/** Titles of the coming days whose name or original name holds the query, case and accents aside. */
	private String search(String query) {
		String folded = fold(query.trim());
		Map<String, Prog> found = new LinkedHashMap<>();
		LocalDate today = LocalDate.now(PRAGUE);
		// An empty or blank query skips the loop, so the answer is an empty list.
		for (int d = 0; d < Integer.parseInt(mStatus[5]) && !folded.isEmpty(); d++) {
			for (Channel c : mChannels.values()) {
				for (Prog p : listing(c, today.plusDays(d))) {
					String[] detail = mDetails.get(p.slot().name());
					if (fold(p.slot().name()).contains(folded) || detail != null && fold(detail[4]).contains(folded)) {
						// Keyed by name, so each title appears once, with its first match: the
						// earliest day first, then channel order.
						found.putIfAbsent(p.slot().name(), p);
					}
				}
			}
		}
		StringBuilder b = new StringBuilder("<a>");
		for (Prog p : found.values()) {
			String[] detail = mDetails.get(p.slot().name());
			b.append("<p><n id=\"").append(p.id()).append("\">").append(esc(p.slot().name())).append("</n>");
			if (detail != null) b.append("<r>").append(detail[2]).append("</r><b>").append(esc(detail[4])).append("</b><z>").append(detail[3]).append("</z>");
			b.append("</p>");
		}
		return b.append("</a>").toString();
	}

	private String detail(Prog p, boolean signedIn) {
		String[] d = mDetails.get(p.slot().name());
		StringBuilder b = new StringBuilder("<a><n>").append(esc(p.slot().name())).append("</n>");
		if (d != null) b.append("<b>").append(esc(d[4])).append("</b>");
		b.append("<p><k>").append(esc(p.slot().desc())).append("</k>");
		if (d != null) b.append("<d>").append(esc(d[10])).append("</d>");
		b.append("</p><s n=\"").append(esc(p.ch().name())).append("\" id_tv=\"").append(p.ch().id()).append("\" o=\"")
				.append(p.start().format(XML_TIME)).append("\" d=\"").append(p.end().format(XML_TIME)).append("\"/>");
		// The length is measured between instants, so a plan entry spanning a daylight-saving
		// switch comes out an hour longer or shorter than its wall-clock span.
		b.append("<i><d>").append(java.time.Duration.between(p.start(), p.end()).toMinutes()).append("</d>");
		if (d != null) {
			b.append("<p>").append(d[8]).append("</p><r>").append(d[2]).append("</r><z>").append(d[3]).append("</z>");
		}
		// A type letter missing from TYPES is written as the text "null".
		b.append("<t>").append(TYPES.get(p.slot().type())).append("</t><w>").append(esc(baseUrl() + "v6-lepsitv.php?typ=porad&porad=" + p.id())).append("</w>");
		if (d != null) {
			b.append("<st>");
			// Fields 5, 6 and 7 are comma-separated lists. split returns at least one element, so
			// an empty field still gives one empty entry.
			for (String g : d[5].split(",")) b.append("<tt>").append(esc(g)).append("</tt>");
			b.append("</st><l>").append(people("r", d[6])).append(people("h", d[7])).append("</l>");
		}
		b.append("</i>");
		if (d != null) b.append("<h>").append(d[9]).append("</h>");
		Rec r = signedIn ? find(p) : null;
		if (r != null) recording(b, "x", r);
		// The same index picks both the trailer's subtitle file and its video file.
		int trailer = mTrailers.indexOf(p.slot().name());
		if (trailer >= 0) {
			b.append("<v popis=\"Upoutávka\" sub=\"").append(baseUrl()).append("titulky/").append(trailer).append(".xml\" delka=\"0:30\"><vv w=\"640\" popis=\"MP4\" url=\"")
					.append(baseUrl()).append("video/").append(trailer).append(".mp4\"/></v>");
		}
		return b.append("</a>").toString();
	}

	private static String people(String type, String names) {
		StringBuilder b = new StringBuilder("<o t=\"" + type + "\">");
		for (String n : names.split(",")) b.append("<j>").append(esc(n)).append("</j>");
		return b.append("</o>").toString();
	}

	/** A recording as the list's p element, or as the x element of a programme detail. */
	private void recording(StringBuilder b, String tag, Rec r) {
		Prog p = r.prog;
		// Both forms share the id and the closing pauza, opakovani and platnost elements. Only the
		// list form p adds times, name, type, channel, length in seconds and nn.
		b.append('<').append(tag).append(" id=\"").append(r.id).append("\" a=\"1\" x=\"1\"");
		if (tag.equals("p")) {
			b.append(" o=\"").append(p.start().format(XML_TIME)).append("\" d=\"").append(p.end().format(XML_TIME)).append("\"><n>")
					.append(esc(p.slot().name())).append("</n><t>").append(p.slot().type()).append("</t><id_tv>").append(p.ch().id())
					.append("</id_tv><d>").append(java.time.Duration.between(p.start(), p.end()).toSeconds()).append("</d><nn>")
					.append(p.slot().serie().isEmpty() ? p.id() : p.slot().serie()).append("</nn");
		}
		// A recording is playable from the programme's end until PLAYABLE_DAYS later: an end at
		// 22:00 gives validity until 22:00 fourteen days on.
		b.append("><pauza>").append(r.pauza).append("</pauza><opakovani>").append(r.repeat ? 1 : 0).append("</opakovani><platnost porad=\"")
				.append(p.id()).append("\" od=\"").append(p.end().format(XML_TIME)).append("\" do=\"")
				.append(p.end().plusDays(PLAYABLE_DAYS).format(XML_TIME)).append("\"/></").append(tag).append('>');
	}

	/** v6-nahravani.php: list, add (nahrat=1), delete (nahrat=0), play position (pauza), download URL (stahnout). */
	private void recordings(HttpExchange ex, Map<String, String> q) throws IOException {
		// With an id, the request acts on that recording. With nahrat and no id, it acts on the
		// programme at id_tv and datum. With neither, it lists all recordings.
		Rec r = q.containsKey("id") ? mRecordings.get(Integer.parseInt(q.get("id"))) : null;
		if (q.containsKey("id")) {
			if (r == null) {
				gone(ex, "Nahrávka neexistuje.");
			} else if (q.containsKey("stahnout")) {
				// A download is refused with 410 until the programme has ended.
				if (r.prog.end().isAfter(ZonedDateTime.now(PRAGUE))) gone(ex, "Nahrávka ještě není k dispozici.");
				else xml(ex, "<url>" + baseUrl() + "video/rec" + r.id + ".mp4</url>");
			} else {
				// With pauza the play position is saved; an id alone deletes the recording.
				if (q.containsKey("pauza")) r.pauza = Integer.parseInt(q.get("pauza"));
				else mRecordings.remove(r.id);
				xml(ex, "<ok/>");
			}
		} else if (q.containsKey("nahrat")) {
			Prog p = running(Integer.parseInt(q.get("id_tv")), LocalDateTime.parse(q.get("datum"), XML_TIME).atZone(PRAGUE));
			if (p == null) {
				gone(ex, "Pořad nebyl nalezen.");
			} else if (q.get("nahrat").equals("1")) {
				if (p.ch().x()) {
					record(p, "1".equals(q.get("opakovani")));
					xml(ex, "<ok/>");
				} else {
					gone(ex, "Tuto stanici nelze nahrávat.");
				}
			} else if ((r = find(p)) == null) {
				gone(ex, "Nahrávka neexistuje.");
			} else {
				mRecordings.remove(r.id);
				xml(ex, "<ok/>");
			}
		} else {
			StringBuilder b = new StringBuilder("<a info=\"" + mRecordings.size() + "\">");
			for (Rec each : mRecordings.values()) recording(b, "p", each);
			xml(ex, b.append("</a>").toString());
		}
	}

	/** The web player's start page: plain HTML; the login page issues a new user key. */
	private String player(Map<String, String> q) {
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Přehrávač</title></head><body><h1>")
				.append(esc(q.getOrDefault("typ", ""))).append("</h1>");
		if (q.containsKey("porad")) {
			Prog p = byId(q.get("porad"));
			b.append("<p>").append(p == null ? "?" : esc(p.slot().name() + ", " + p.ch().name() + " " + p.start().format(XML_TIME))).append("</p>");
		}
		if (q.containsKey("id_tv")) {
			Channel c = mChannels.get(Integer.parseInt(q.get("id_tv")));
			b.append("<p>").append(c == null ? "?" : esc(c.name())).append("</p>");
		}
		// The key is registered before the page is sent, so the app can use it on its very next
		// request.
		if ("login".equals(q.get("typ"))) {
			String key = "key-" + UUID.randomUUID();
			mTokens.add(key);
			b.append("<button onclick=\"classSystem.ChangeUserKey('").append(key).append("')\">Přihlásit</button>");
		}
		// The try/catch stops the script from failing where classSystem is not defined.
		return b.append("<script>try { classSystem.Ready = function() { return true; }; } catch (e) {}</script></body></html>").toString();
	}

	/**
	 * Channel logos (loga/<id>.png, a solid square in the channel's colour), subtitles (titulky/<n>.xml)
	 * and the player's streams (stream/<n>.wav, ten seconds of a tone of 110 * n Hz, 16-bit mono PCM).
	 */
	private void files(HttpExchange ex, String path) throws IOException {
		// A non-numeric id throws and gives 400, while an unknown numeric id falls through to 404.
		if (path.startsWith("loga/") && path.endsWith(".png") && mChannels.containsKey(Integer.parseInt(path.substring(5, path.length() - 4)))) {
			BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			int rgb = mChannels.get(Integer.parseInt(path.substring(5, path.length() - 4))).rgb();
			for (int i = 0; i < 48 * 48; i++) img.setRGB(i % 48, i / 48, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			send(ex, 200, "image/png", out.toByteArray());
		} else if (path.startsWith("titulky/") && path.endsWith(".xml")) {
			int n = Integer.parseInt(path.substring(8, path.length() - 4));
			// An index past the last trailer gives 404, while a negative index fails in get and
			// gives 400.
			if (n >= mTrailers.size()) {
				send(ex, 404, "text/plain", "not found");
				return;
			}
			// begin and dur: the parser takes the first attribute as the start and the second as
			// the length, so their names sort in the same order as they are written
			StringBuilder b = new StringBuilder("<subtitles>");
			for (String[] s : mSubtitles.get(mTrailers.get(n))) {
				b.append("<subtitle begin=\"").append(s[2]).append("\" dur=\"").append(s[3]).append("\">").append(esc(s[4])).append("</subtitle>");
			}
			xml(ex, b.append("</subtitles>").toString());
		} else if (path.startsWith("stream/") && path.endsWith(".wav")) {
			// Ten seconds at 8000 samples per second make 80,000 samples, which is 160,000 bytes
			// of data.
			int n = Integer.parseInt(path.substring(7, path.length() - 4)), rate = 8000, samples = rate * 10;
			java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			// Writes the 44-byte RIFF header: the size after the first 8 bytes (36 plus the data
			// size), a 16-byte fmt chunk with PCM format 1, one channel, a byte rate of rate * 2,
			// a block align of 2 and 16 bits per sample.
			wav.put("RIFF".getBytes(UTF_8)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(UTF_8)).putInt(16).putShort((short) 1).putShort((short) 1)
					.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes(UTF_8)).putInt(samples * 2);
			// A sine at 110 * n Hz with amplitude 8000 of 32767, so stream/2.wav plays 220 Hz.
			for (int i = 0; i < samples; i++) wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 110 * n * i / rate)));
			send(ex, 200, "audio/wav", wav.array());
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	private List<Channel> ids(String list) {
		List<Channel> channels = new ArrayList<>();
		// Unknown ids are dropped, and the result keeps the request's order and any repeats.
		for (String id : list.split(",")) {
			if (mChannels.containsKey(Integer.parseInt(id))) channels.add(mChannels.get(Integer.parseInt(id)));
		}
		return channels;
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw == null || raw.isEmpty()) return map;
		for (String pair : raw.split("&")) {
			// A pair without '=' maps its name to an empty value, and a name that repeats later
			// overwrites the earlier value.
			int eq = pair.indexOf('=');
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
		return map;
	}

	static String esc(String s) {
		// '&' is replaced first, so the ampersands of the entities added afterwards are not
		// escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private void gone(HttpExchange ex, String message) throws IOException {
		// Messages meant for the user go out as 410, wrapped in an err element.
		send(ex, 410, "text/xml; charset=utf-8", "<err>" + esc(message) + "</err>");
	}

	private void xml(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body);
	}

	private void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(UTF_8));
	}

	private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		// A length of -1 tells HttpExchange that there is no body, as HEAD and an empty body need;
		// otherwise the exact length is sent.
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head) ex.getResponseBody().write(body);
		ex.close();
	}
	//endregion
}
