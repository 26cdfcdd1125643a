package cz.alrino.android.util;

import java.util.Collection;

public class ArraysUtil {

	/**
	 * Unboxes the values in the collection's iteration order.
	 */
	public static int[] toIntArray(Collection<Integer> values) {
		final int[] ret = new int[values.size()];
		int i = 0;
		for (Integer value : values) {
			ret[i++] = value;
		}
		return ret;
	}

	public static String join(int[] array, String separator) {
		return StringUtil.join(array, separator);
	}

	/**
	 * The items of a followed by the items of b.
	 */
	public static int[] concatArrays(int[] a, int[] b) {
		final int[] ret = new int[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}
}
