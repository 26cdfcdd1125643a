/*
 * Helpers for a stream copy that coroutine cancellation can stop, and for checking whether the
 * manifest requests a permission.
 */
package cz.zaltarex.lepsitv.utils

import android.content.Context
import android.content.pm.PackageManager

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.yield

@Throws(IOException::class)
suspend fun InputStream.cancelableCopyTo(output: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var bytesCopied: Long = 0
    val buffer = ByteArray(bufferSize)
    var bytes = read(buffer)
    while (bytes >= 0) {
        // Suspends before each write, so cancellation stops the copy between chunks with
        // CancellationException.
        yield()
        output.write(buffer, 0, bytes)
        bytesCopied += bytes
        bytes = read(buffer)
    }
    return bytesCopied
}

fun Context.hasPermission(permission: String): Boolean {
    // Checks requested permissions, not granted ones; any exception or a null permission array
    // yields false.
    return runCatching {
        packageManager.getPackageInfo(applicationContext.packageName, PackageManager.GET_PERMISSIONS)?.requestedPermissions?.find { it == permission }
    }.getOrNull() != null
}
