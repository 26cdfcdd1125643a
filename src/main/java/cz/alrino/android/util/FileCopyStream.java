package cz.alrino.android.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopyStream {

	/**
	 * Copies the stream to its end (for a ZipInputStream: the end of the current entry) into the
	 * file. The input stream stays open.
	 */
	public static void copy(InputStream in, File target) throws IOException {
		final OutputStream out = new FileOutputStream(target);
		try {
			final byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
		}
	}
}
