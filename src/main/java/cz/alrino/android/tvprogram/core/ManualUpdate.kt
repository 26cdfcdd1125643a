/*
 * Requests an immediate one-off update run, throttled to one attempt per 15 minutes unless forced.
 * Under scheduleMutex it checks the last attempt time, asks for the periodic schedule to be
 * rebuilt, then enqueues a unique one-time UpdateWorker request flagged as manual.
 */
package cz.alrino.android.tvprogram.core

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import cz.alrino.android.fw.DebugLog
import cz.alrino.android.tvprogram.service.FileLoggerService
import eu.inmite.android.fw.SL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.withLock

internal suspend fun UpdateWorker.Companion.manualUpdate(forced: Boolean, context: Context) {
    scheduleMutex.withLock {
        val config = Core.getInstance().config
        // reset the lastUpdateAttempt variable
        if (forced) {
            config.clearLastUpdateAttempt()
            SL.get(FileLoggerService::class).logToExternalFile("forced manual update")
        }

        // max update once in 15 min
        if (System.currentTimeMillis() - config.lastUpdateAttempt < 15 * 60 * 1000) {
            // Example: a last attempt 10 minutes ago gives 900000 - 600000 = 300000 ms, logged as
            // 300s, and nothing is scheduled or enqueued.
            val remaining: Long = 15 * 60 * 1000 - (System.currentTimeMillis() - config.lastUpdateAttempt)
            DebugLog.d("UpdateService.manualUpdate() - too early: ${remaining / 1000}s")
            return@withLock
        }

        // schedule for update
        DebugLog.d("UpdateService.manualUpdate()")
        // reScheduleUpdate takes scheduleMutex in a new coroutine, so its work starts only after
        // this block releases the lock.
        UpdateWorker.reScheduleUpdate(context)

        val input = workDataOf("manual" to true)
        val workRequest =
            OneTimeWorkRequestBuilder<UpdateWorker>()
                .addTag("UPDATE_DATA_ONE_TIME")
                .setInitialDelay(0, TimeUnit.MILLISECONDS)
                .setInputData(input)
                .build()
        // REPLACE cancels any existing work under this unique name, so repeated calls leave a
        // single queued manual run.
        WorkManager.getInstance(context).enqueueUniqueWork("UPDATE_DATA_ONE_TIME", ExistingWorkPolicy.REPLACE, workRequest)
    }
}
