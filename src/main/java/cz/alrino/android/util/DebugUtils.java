package cz.alrino.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileFilter;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.events.SendLogToDevelopersDone;
import cz.alrino.android.tvprogram.service.EventBus;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.utils.ZipUtil;

/**
 * Debug artefacts: the logging directory (logs, database copy) in the app's external files, the
 * marker file in it that turns debug logging on at the next start, and the zip of the logs that
 * is shared with the developers.
 */
public class DebugUtils {

	private static final String DEBUG_ENABLE_FILE = "debug.enable";
	private static final String ZIP_FILE = "logs.zip";

	public static File getLoggingDirectory(Context context) {
		File dir = context.getExternalFilesDir("logs");
		if (dir == null) {
			dir = new File(context.getFilesDir(), "logs");
		}
		dir.mkdirs();
		return dir;
	}

	public static boolean existsDebugEnableFile(Context context) {
		return new File(getLoggingDirectory(context), DEBUG_ENABLE_FILE).exists();
	}

	public static boolean existsZipFile(Context context) {
		return getZipFile(context).exists();
	}

	public static void enableDebuggingProgrammatically(Context context, boolean enable) {
		final File marker = new File(getLoggingDirectory(context), DEBUG_ENABLE_FILE);
		try {
			if (enable) {
				marker.createNewFile();
			} else {
				marker.delete();
			}
		} catch (Exception e) {
			DebugLog.e("DebugUtils.enableDebuggingProgrammatically() failed", e);
		}
	}

	/**
	 * On a worker thread: packs the logging directory into the zip (an earlier zip is kept when
	 * there are no logs) and offers it to a sharing app. Posts SendLogToDevelopersDone with the
	 * result.
	 */
	public static void sendLogs(Context context) {
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				try {
					final File zip = getZipFile(appContext);
					final File[] logs = getLogFiles(appContext);
					if (logs.length > 0) {
						ZipUtil.compress(logs, zip);
					}
					if (zip.exists()) {
						final Uri uri = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".provider", zip);
						final Intent send = new Intent(Intent.ACTION_SEND)
								.setType("application/zip")
								.putExtra(Intent.EXTRA_STREAM, uri)
								.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						appContext.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
						success = true;
					}
				} catch (Exception e) {
					DebugLog.e("DebugUtils.sendLogs() failed", e);
				}
				SL.get(EventBus.class).post(new SendLogToDevelopersDone(success));
			}
		}, "SendLogs").start();
	}

	/**
	 * Deletes the logs and the zip unless the marker file asks for debug logging.
	 */
	public static void clean(Context context) {
		if (existsDebugEnableFile(context)) {
			return;
		}
		for (File file : getLogFiles(context)) {
			file.delete();
		}
		getZipFile(context).delete();
	}

	private static File getZipFile(Context context) {
		return new File(context.getCacheDir(), ZIP_FILE);
	}

	private static File[] getLogFiles(Context context) {
		final File[] files = getLoggingDirectory(context).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && !DEBUG_ENABLE_FILE.equals(file.getName());
			}
		});
		return files == null ? new File[0] : files;
	}
}
