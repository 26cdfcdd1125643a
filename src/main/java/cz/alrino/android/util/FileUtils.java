package cz.alrino.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class FileUtils {

	/**
	 * For example 1234567 gives "1.2 MB" (units of 1024).
	 */
	public static String getHumanReadableByteCount(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		final int exp = (int) (Math.log(bytes) / Math.log(1024));
		return String.format(Locale.US, "%.1f %cB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
	}

	public static void copy(File src, File dst) throws IOException {
		final InputStream in = new FileInputStream(src);
		try {
			FileCopyStream.copy(in, dst);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the text as UTF-8, appended or replacing the content. Missing parent directories are
	 * created.
	 */
	public static void writeTextFile(File file, String text, boolean append) throws IOException {
		final File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		final OutputStream out = new FileOutputStream(file, append);
		try {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}
}
