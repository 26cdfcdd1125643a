package eu.inmite.android.fw.utils;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import cz.alrino.android.fw.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Creates ZIP archives from files using {@link ZipOutputStream}.
 */
public class ZipUtil {

	/**
	 * @param files   Array of paths which we want to add into ZIP
	 * @param zipFile Name of the archive to create.
	 * @throws IOException
	 */
	public static void compress(String[] files, String zipFile) throws IOException {
            FileOutputStream stream = new FileOutputStream(zipFile);
            compress(files, stream);
	}

	/**
	 * @param files   Array of files which we want to add into ZIP
	 * @param zipFile The archive to create.
	 * @throws IOException
	 */
	public static void compress(File[] files, File zipFile) throws IOException {
            final List<String> filePaths = new ArrayList<String>();
            for (File file : files) {
                // Entry names still come only from each file's last path component.
                filePaths.add(file.getAbsolutePath());
            }
            FileOutputStream stream = new FileOutputStream(zipFile);
            compress(filePaths.toArray(new String[filePaths.size()]), stream);
	}

	/**
	 * @param files      Array of paths which we want to add into ZIP
	 * @param zipFileUri Uri of the archive to create.
	 * @param context    Context used to open the Uri
	 * @throws IOException
	 */
	public static void compress(String[] files, Uri zipFileUri, Context context) throws IOException {
		// Mode "rwt" truncates an existing target, so no old bytes remain after the new archive.
		ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(zipFileUri, "rwt");
		FileDescriptor fd = pfd.getFileDescriptor();
		FileOutputStream stream = new FileOutputStream(fd);
		compress(files, stream);
		fd.sync();
		pfd.close();
	}

	/**
	 * @param files  Array of paths which we want to add into ZIP
	 * @param stream Output stream where it saves it
	 * @throws IOException
	 */
	public static void compress(String[] files, OutputStream stream) throws IOException {
		BufferedInputStream origin = null;
		// Closing out also closes the caller's stream, so the stream cannot be used after this
		// call.
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(stream));
		try {
			// Files are copied in 2048-byte chunks; read returns -1 only at end of file.
			final int BUFFER = 2048;
			byte data[] = new byte[BUFFER];

			for (String file : files) {
				DebugLog.v("ZipUtil.compress() - files: " + file);
				FileInputStream fi = new FileInputStream(file);
				origin = new BufferedInputStream(fi, BUFFER);
				// Entries get the text after the last '/', so folders are flattened and two paths
				// with the same file name make putNextEntry throw ZipException.
				ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					// Only count bytes are written, because the last chunk is usually shorter than
					// the buffer.
					out.write(data, 0, count);
				}
				origin.close();
			}
		}
		finally {
			// close also writes the central directory, without which the archive cannot be read.
			out.close();
		}
	}
}
