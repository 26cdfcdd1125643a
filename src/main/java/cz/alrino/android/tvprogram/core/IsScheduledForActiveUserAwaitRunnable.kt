/*
 * Completes a suspended continuation from a finished ListenableFuture, turning a value into
 * resume, cancellation into cancel, and other failures into an exceptional resume.
 */
package cz.alrino.android.tvprogram.core

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class IsScheduledForActiveUserAwaitRunnable(
    private val cancellableContinuation: CancellableContinuation<Any?>,
    private val future: ListenableFuture<Any?>
) : Runnable {
    override fun run() {
        try {
            cancellableContinuation.resume(future.get())
        } catch (e: Throwable) {
            // get() wraps task failures in ExecutionException, so its cause is passed on; an
            // exception without a cause is passed as is.
            val cause: Throwable = e.cause ?: e
            if (e is CancellationException) {
                cancellableContinuation.cancel(cause)
            } else {
                cancellableContinuation.resumeWithException(cause)
            }
        }
    }
}
