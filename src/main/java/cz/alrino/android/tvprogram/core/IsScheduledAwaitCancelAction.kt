/*
 * Cancels the wrapped future without interrupting it when invoked with any throwable, including
 * null.
 */
package cz.alrino.android.tvprogram.core

import com.google.common.util.concurrent.ListenableFuture

internal class IsScheduledAwaitCancelAction(
    private val future: ListenableFuture<Any?>
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        future.cancel(false)
    }
}
