/*
 * Bridges a ListenableFuture's outcome into a coroutine continuation: a value resumes it, a
 * cancellation cancels it, and any other failure resumes it exceptionally with the unwrapped
 * cause.
 */
package cz.alrino.android.tvprogram.core

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class IsScheduledAwaitRunnable(
    private val cancellableContinuation: CancellableContinuation<Any?>,
    private val future: ListenableFuture<Any?>
) : Runnable {
    override fun run() {
        try {
            // future.get() blocks until the future finishes, so running this earlier ties up the
            // calling thread.
            cancellableContinuation.resume(future.get())
        } catch (e: Throwable) {
            val cause: Throwable = e.cause ?: e
            if (e is CancellationException) {
                cancellableContinuation.cancel(cause)
            } else {
                cancellableContinuation.resumeWithException(cause)
            }
        }
    }
}
