/*
 * Rebuilds the update schedule in a fire-and-forget IO coroutine, serialized with other schedule
 * changes by scheduleMutex; it logs whether the user is active, then calls scheduleUpdate with
 * true, after this function has returned.
 */
package cz.alrino.android.tvprogram.core

import android.content.Context
import cz.alrino.android.tvprogram.service.FileLoggerService
import eu.inmite.android.fw.SL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal fun UpdateWorker.Companion.reScheduleUpdate(context: Context) {
    // runs asynchronously, so callers already holding the schedule lock don't block on it
    CoroutineScope(Dispatchers.IO).launch {
        scheduleMutex.withLock {
            SL.get(FileLoggerService::class.java).logToExternalFile("re-schedule update, active user: ${isUserActive()}")
            scheduleUpdate(context, true)
        }
    }
}
