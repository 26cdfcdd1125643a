/*
 * Any invocation cancels the future with false, so a task already running is not interrupted.
 */
package cz.alrino.android.tvprogram.core

import com.google.common.util.concurrent.ListenableFuture

internal class IsScheduledForActiveUserAwaitCancelAction(
    private val future: ListenableFuture<Any?>
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        future.cancel(false)
    }
}
