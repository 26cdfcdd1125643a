/*
 * String helpers that join arrays with a separator, split on a literal separator, strip diacritics
 * and fold text for loose search matching.
 */
package cz.alrino.android.util;

import android.text.TextUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	public static String join(Object[] collection, CharSequence separator) {
		final StringBuilder ret = new StringBuilder();
		
		for (int i=0; i<collection.length; i++) {
			ret.append(collection[i]);
			ret.append(separator);
		}
		
		if (collection.length > 0) {
			// Every element was followed by the separator, so the trailing one is cut off; [1,2]
			// with ", " builds "1, 2, " and ends as "1, 2".
			ret.delete(ret.length() - separator.length(), ret.length());
		}
		
		return ret.toString();
	}
	
	public static String join(int[] collection, CharSequence separator) {
		final StringBuilder ret = new StringBuilder();
		
		for (int i=0; i<collection.length; i++) {
			ret.append(collection[i]);
			ret.append(separator);
		}
		
		if (collection.length > 0) {
			ret.delete(ret.length() - separator.length(), ret.length());
		}
		
		return ret.toString();
	}
	
	public static List<String> split(String src, String separator) {
		final List<String> ret = new ArrayList<String>();
		
		// Null or empty input gives an empty list, not a list holding one empty string.
		if (TextUtils.isEmpty(src)) {
			return ret;
		}
		
		int idx = 0;
		int prevIdx = 0;
		// Matches the separator literally, not as a regex, and keeps empty pieces: "a,,b" split on
		// "," gives a, an empty string, and b.
		while ((idx = src.indexOf(separator, prevIdx)) != -1) {
			ret.add(src.substring(prevIdx, idx));
			prevIdx = idx + separator.length();
		}
		ret.add(src.substring(prevIdx));
		
		return ret;
	}

	public static String[] splitToArray(String src, String separator) {
		return split(src, separator).toArray(new String[0]);
	}

	public static String removeAccents(String s) {
		if ( s != null ) {
			// NFD splits an accented letter into a base letter plus combining marks, which the
			// regex then removes, so "č" becomes "c".
			s = Normalizer.normalize(s, Normalizer.Form.NFD);
			return s.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		}
		
		return "";
	}
	
	public static String escapeForSearch(String s) {
		// Lower-cases, removes accents, collapses each run of one repeated non-digit to a single
		// character, then maps s to z and y to i; "Mississippi" becomes "mizizipi".
		return removeAccents(s.toLowerCase()).replaceAll("([^\\d])\\1+", "$1").replace('s', 'z').replace('y', 'i');
	}
}
