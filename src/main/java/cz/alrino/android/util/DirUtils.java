package cz.alrino.android.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DirUtils {

	/**
	 * The external cache directory when external storage is mounted, otherwise the internal one.
	 */
	public static File getAutoCacheDir(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			final File dir = context.getExternalCacheDir();
			if (dir != null) {
				return dir;
			}
		}
		return context.getCacheDir();
	}
}
