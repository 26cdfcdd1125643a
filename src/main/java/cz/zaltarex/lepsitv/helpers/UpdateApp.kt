/*
 * Downloads an APK from a URL through the shared HTTP client, saves it in the cache directory,
 * checks that it opens as a jar archive and then hands it to the system package installer.
 * downloadAndInstallUpdateAsync runs the suspend path on the IO dispatcher inside the lifecycle's
 * coroutine scope. downloadAndInstallUpdate calls download and then startInstallIntent. It returns
 * false when the request, the download or the archive check fails with an exception.
 */
package cz.zaltarex.lepsitv.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import cz.alrino.android.fw.DebugLog
import cz.zaltarex.lepsitv.ConfigProviderLocator
import cz.zaltarex.lepsitv.utils.StorageUtils
import cz.zaltarex.lepsitv.utils.cancelableCopyTo
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.jar.JarFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlin.io.use
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http.promisesBody

class UpdateApp(private val context: Context, private val lifecycle: Lifecycle) {

    /**
     * The Boolean result is discarded, and the launched job is cancelled together with the
     * lifecycle's scope.
     */
    fun downloadAndInstallUpdateAsync(url: String) {
        lifecycle.coroutineScope.launch(Dispatchers.IO) {
            downloadAndInstallUpdate(url)
        }
    }

    suspend fun downloadAndInstallUpdate(url: String): Boolean {
        val response: Response
        try {
            DebugLog.d("UpdateApp.downloadAndInstallUpdate($url)")
            // execute() blocks, so this must run off the main thread; a bad URL or network error
            // ends here with false.
            response = ConfigProviderLocator.getHttpClient().newCall(Request.Builder().url(url).build()).execute()
        } catch (e: Exception) {
            DebugLog.wtf("UpdateApp.downloadAndInstallUpdate($url) failed", e)
            return false
        }

        try {
            response.use {
                // Responses that are unsuccessful or carry no body (for example 204 or 304) return
                // false without writing a file. The yield calls let a cancellation take effect
                // between steps.
                return if (it.isSuccessful && it.promisesBody()) {
                    yield()
                    val file = download(it)
                    yield()
                    try {
                        // Opening the archive as a jar fails when the downloaded file is corrupted
                        JarFile(file.absoluteFile).close()
                        DebugLog.d("UpdateApp.downloadAndInstallUpdate($url), path: ${file.absoluteFile}, size:${file.length()}")

                        // Reached only after the archive check passed, so a corrupted download
                        // never reaches the installer.
                        startInstallIntent(file)
                        true
                    } catch (e: Throwable) {
                        DebugLog.wtf("UpdateApp.downloadAndInstallUpdate($url) file corrupted", e)
                        false
                    }
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            DebugLog.wtf("UpdateApp.downloadAndInstallUpdate($url) failed", e)
            return false
        }
    }

    /**
     * Always writes to the same file name and deletes any earlier copy first, so each download
     * replaces the last. A null body leaves an empty file, which the jar check then rejects.
     */
    private suspend fun download(resp: Response): File {
        val downloadsDirectory = StorageUtils().getCacheDirectory(context)
        downloadsDirectory.mkdirs()
        val outputFile = File(downloadsDirectory, "tvp-downloadAndInstallUpdate" + ".apk")
        if (outputFile.exists()) outputFile.delete()
        try {
            FileOutputStream(outputFile).use { outputStream ->
                resp.body?.byteStream()?.use { inputStream ->
                    inputStream.cancelableCopyTo(outputStream)
                }
            }
        } catch (e: CancellationException) {
            // A partially written file is removed before the cancellation is rethrown.
            outputFile.delete()
            throw e
        }
        return outputFile
    }

    @SuppressLint("SetWorldReadable")
    private fun startInstallIntent(file: File) {
        val intent: Intent
        // On API 24+ the file is exposed as a content URI, whose authority must match a
        // FileProvider declared for the app's package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //from N and later, you have to use the FileProvider, otherwise throws android.os.FileUriExposedException
            val uri = FileProvider.getUriForFile(context, ConfigProviderLocator.getAppPackageName() + ".provider", file)
            intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
            intent.data = uri
            // NEW_TASK is needed because the context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // Lets the installer read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
        } else {
            file.setReadable(true, false)
            intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(Uri.parse("file://" + file.absoluteFile), "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
