package cz.alrino.android.util;

public class IO {

	/**
	 * Closes quietly; null is allowed.
	 */
	public static void close(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception ignored) {
			}
		}
	}
}
