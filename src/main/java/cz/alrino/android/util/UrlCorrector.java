package cz.alrino.android.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class UrlCorrector {

	/**
	 * Makes a URL as written by people loadable: trims it, gives it "http://" when it has no
	 * scheme ("//host" gets "http:"), and percent-encodes (UTF-8) spaces, control and non-ASCII
	 * characters and the characters a URL may not hold (" &lt; &gt; \ ^ ` { | }). Existing escapes
	 * stay as they are.
	 */
	public static String convertURL(String url) {
		String u = url.trim();
		if (u.startsWith("//")) {
			u = "http:" + u;
		} else if (!u.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
			u = "http://" + u;
		}
		final StringBuilder ret = new StringBuilder(u.length());
		for (int i = 0; i < u.length(); ) {
			final int cp = u.codePointAt(i);
			final int len = Character.charCount(cp);
			if (cp <= 0x20 || cp >= 0x7f || "\"<>\\^`{|}".indexOf(cp) >= 0) {
				for (byte b : u.substring(i, i + len).getBytes(StandardCharsets.UTF_8)) {
					ret.append(String.format(Locale.US, "%%%02X", b & 0xff));
				}
			} else {
				ret.appendCodePoint(cp);
			}
			i += len;
		}
		return ret.toString();
	}
}
