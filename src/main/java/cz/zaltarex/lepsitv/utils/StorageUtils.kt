package cz.zaltarex.lepsitv.utils

import android.content.Context
import java.io.File

class StorageUtils {

    /**
     * The external cache directory, or the internal one when no external storage is mounted; both
     * are shared through the FileProvider (xml/file_paths).
     */
    fun getCacheDirectory(context: Context): File {
        return context.externalCacheDir ?: context.cacheDir
    }
}
