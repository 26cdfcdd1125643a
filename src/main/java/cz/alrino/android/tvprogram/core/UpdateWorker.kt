/*
 * Schedules and runs the background refresh of TV program data through WorkManager. The
 * companion's scheduleUpdate either enqueues one unique periodic "UPDATE_DATA" request or cancels
 * the tagged work when the user has no favorite channels. The request repeats every 8 hours for a
 * user seen in the last 10 days and every 48 hours otherwise. doWork takes a process-wide lock and
 * skips runs that come within 15 minutes of the last attempt. It re-schedules when the schedule's
 * tag no longer matches the user's activity, and otherwise calls doProgramUpdate. That call
 * refreshes status, channels, favorite-channel program days and recordings, then updates config
 * flags, clears old data and triggers notifications. Failures map to WorkManager retry or failure
 * results.
 */
package cz.alrino.android.tvprogram.core

import android.content.Context
import android.os.BatteryManager
import android.os.SystemClock
import android.text.format.DateUtils
import android.widget.Toast
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.await
import androidx.work.workDataOf
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import cz.alrino.android.fw.DebugLog
import cz.alrino.android.smartexecutor.ApiService
import cz.alrino.android.smartexecutor.exception.NotLoggedInException
import cz.alrino.android.tvprogram.R
import cz.alrino.android.tvprogram.api.RecordingsRequest
import cz.alrino.android.tvprogram.dao.DataProvider
import cz.alrino.android.tvprogram.dao.DbHelper
import cz.alrino.android.tvprogram.dao.updater.ChannelUpdater
import cz.alrino.android.tvprogram.dao.updater.StatusInfoUpdater
import cz.alrino.android.tvprogram.exception.ServerApiError
import cz.alrino.android.tvprogram.exception.UpdateException
import cz.alrino.android.tvprogram.notification.FavoriteProgramNotificationManager
import cz.alrino.android.tvprogram.service.FileLoggerService
import cz.alrino.android.tvprogram.widget.WidgetAlarm
import cz.alrino.android.tvprogram.widget.WidgetProviderFavChannels
import eu.inmite.android.fw.SL
import eu.inmite.android.fw.services.GlobalHandlerService
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Periodic task to update data from remote server.
 */
class UpdateWorker(private val appContext: Context, private val workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    companion object {
        /**
         * Held for the whole of one doWork run; because it lives in the companion, it is shared by
         * every worker instance in the process.
         */
        private val updateMutex = Mutex()
        /**
         * Serializes the check-then-enqueue in scheduleUpdate, so two concurrent calls cannot both
         * see "not scheduled" and enqueue.
         */
        internal val scheduleMutex = Mutex()

        /**
         * Counts every WorkInfo under the unique name that is not CANCELLED, so SUCCEEDED or
         * FAILED entries also make this true.
         */
        private suspend fun isScheduled(context: Context): Boolean {
            val scheduledWork = WorkManager.getInstance(context).getWorkInfosForUniqueWork("UPDATE_DATA").await()
            return (scheduledWork.filter { it.state != WorkInfo.State.CANCELLED }).isNotEmpty()
        }

        /**
         * Applies the same filter but also requires the "REGULAR" tag, which scheduleUpdate adds
         * only for active users; a schedule tagged "INACTIVE" yields false.
         */
        private suspend fun isScheduledForActiveUser(context: Context): Boolean {
            val scheduledWork = WorkManager.getInstance(context).getWorkInfosForUniqueWork("UPDATE_DATA").await()
            return (scheduledWork.filter { it.state != WorkInfo.State.CANCELLED }).any { it.tags.contains("REGULAR") }
        }

        /**
         * Start update of all TV program data.
         */
        @JvmStatic
        @JvmOverloads
        fun manualUpdate(context: Context, manual: Boolean = false): Job = GlobalScope.launch(Dispatchers.Default) {
            // ManualUpdate.kt: a forced call clears the 15 minute guard, then queues the one-time
            // "UPDATE_DATA_ONE_TIME" work apart from the periodic "UPDATE_DATA" schedule. A failure
            // is caught here, as the callers' try/catch never sees it.
            try {
                // The arguments come in the reverse order of this function's parameters (Boolean
                // first), so this resolves to another overload and does not recurse.
                manualUpdate(manual, context)
            } catch (e: Exception) {
                DebugLog.wtf("UpdateService.manualUpdate() failed", e)
            }
        }

        /**
         * Reschedule the periodic update.
         */
        fun reScheduleUpdate(context: Context): Job = GlobalScope.launch(Dispatchers.Default) {
            DebugLog.d("UpdateService.reScheduleUpdate() - forced from app")
            // Forcing selects the REPLACE policy, so a request with the current period and tag
            // supersedes the existing one; it runs in its own coroutine, so callers such as doWork
            // do not wait for it.
            scheduleUpdate(context, true)
        }

        @JvmStatic
        @JvmOverloads
        fun scheduleUpdate(context: Context, forceReschedule: Boolean = false) {
            // The outer runCatching only covers starting the coroutine; failures inside it are
            // caught by the inner one, and the function returns before any scheduling has
            // happened.
            runCatching {
                GlobalScope.launch(Dispatchers.Default) {
                    runCatching {
                        scheduleMutex.withLock {
                            if (hasUserAnyFavChannels()) {
                                // isScheduled ignores tags, so a non-forced call keeps an existing
                                // INACTIVE schedule even after the user becomes active; doWork
                                // detects that mismatch and forces a reschedule.
                                if (isScheduled(context) && !forceReschedule) {
                                    DebugLog.d("UpdateService.scheduleUpdate($forceReschedule) - already scheduled, active user: ${isUserActive()}")
                                    SL[FileLoggerService::class.java].logToExternalFile("already scheduled, as activeUser: ${isScheduledForActiveUser(context)}")
                                } else {
                                    DebugLog.d("UpdateService.scheduleUpdate($forceReschedule), active user: ${isUserActive()}")
                                    SL[FileLoggerService::class.java].logToExternalFile("schedule, active user: ${isUserActive()}")
                                    val periodicWorkConstraints = Constraints.Builder()
                                        .setRequiresBatteryNotLow(true)
                                        .setRequiredNetworkType(NetworkType.NOT_ROAMING)
                                        .build()
                                    // doWork reads this flag as its "manual" value, so periodic
                                    // runs always report false.
                                    val inputData = workDataOf("manual" to false)
                                    // For example, a last interaction 3 days ago gives 8 hours,
                                    // while one 11 days ago gives 48 hours.
                                    val repeatPeriod: Long = (if (isUserActive()) 8 else 48)
                                    val request = PeriodicWorkRequestBuilder<UpdateWorker>(repeatPeriod, TimeUnit.HOURS) // more often for active user
                                        .addTag("UPDATE_DATA") // basic tag
                                        .setConstraints(periodicWorkConstraints)
                                        .setInitialDelay(repeatPeriod, TimeUnit.HOURS) // first run after one period
                                        .addTag(if (isUserActive()) "REGULAR" else "INACTIVE")
                                        .setBackoffCriteria(
                                            BackoffPolicy.EXPONENTIAL,
                                            5L,
                                            TimeUnit.MINUTES
                                        ) // exponential retry starting at 5 minutes
                                        .setInputData(inputData)
                                        .build()
                                    // KEEP leaves any existing periodic work untouched, whereas
                                    // REPLACE cancels it and enqueues this request.
                                    WorkManager.getInstance(context).enqueueUniquePeriodicWork("UPDATE_DATA", if (forceReschedule) ExistingPeriodicWorkPolicy.REPLACE else ExistingPeriodicWorkPolicy.KEEP, request)
                                }
                            } else {
                                // User has no favorite channels so stop work
                                DebugLog.d("UpdateService.scheduleUpdate($forceReschedule) - no fav channels, turn off scheduling")
                                // Every periodic request built above carries the "UPDATE_DATA"
                                // tag, so this stops the periodic schedule.
                                WorkManager.getInstance(context).cancelAllWorkByTag("UPDATE_DATA")
                            }
                        }
                    }.onFailure {
                        DebugLog.wtf("UpdateService.scheduleUpdate() failed", it)
                    }
                }
            }.onFailure {
                DebugLog.wtf("UpdateService.scheduleUpdate() failed", it)
            }
        }

        @JvmStatic
        fun hasUserAnyFavPrograms(): Boolean {
            // True when at least one favorite program is stored.
            return Core.getInstance().dbHelper.favsProgramCount > 0
        }

        fun hasUserAnyFavChannels(): Boolean {
            return Core.getInstance().dbHelper.hasAnyFavoriteChannel()
        }

        /**
         * For example, an interaction 9 days ago returns true, and one exactly 10 days ago returns
         * false.
         */
        fun isUserActive(): Boolean {
            // User is active if there has been interaction with app in the last 10 days
            return (System.currentTimeMillis() - Core.getInstance().config.lastUserInteraction) < (10 * DateUtils.DAY_IN_MILLIS)
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // tryLock does not wait: an overlapping run returns success, so WorkManager neither
        // retries it nor counts it as failed. The early return sits before the try, so finally
        // never unlocks a mutex this run did not take.
        if (!updateMutex.tryLock()) {
            DebugLog.d("UpdateService.doWork() - already running")
            SL[FileLoggerService::class.java].logToExternalFile("already running${workerParams.tags.joinToString(", ")}")
            return@withContext Result.success()
        }

        val startTime = SystemClock.elapsedRealtime()
        val config = Core.getInstance().config
        // In the code shown, this flag only feeds logs and analytics.
        val manual: Boolean = workerParams.inputData.getBoolean("manual", false)

        try {
            // just in case check
            val timeSinceLastUpdateAttempt = System.currentTimeMillis() - config.lastUpdateAttempt
            // For example, an attempt 10 minutes ago gives 600000 ms, which is under 900000 ms, so
            // the run ends without updating. The timestamp is set only just before the real
            // update, so the reschedule exits below do not refresh it.
            if (timeSinceLastUpdateAttempt < 15 * DateUtils.MINUTE_IN_MILLIS) {
                DebugLog.d("UpdateService.doWork() - too early, manual: $manual")
                SL[FileLoggerService::class.java].logToExternalFile("too early update attempt (${timeSinceLastUpdateAttempt}), manual: $manual")
                return@withContext Result.success()
            }

            // log battery level
            val bm = appContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            SL[FileLoggerService::class.java].logToExternalFile("doWork(), Battery level ${batLevel}, Tags: ${workerParams.tags.joinToString(", ")}")

            // decide if update rescheduling is needed
            if (hasUserAnyFavChannels()) {
                // A mismatch between current activity and the REGULAR tag forces a new schedule
                // and ends this run without downloading. Because of the initial delay, the next
                // update comes one new period later.
                if (!isUserActive() && isScheduledForActiveUser(appContext)) {
                    SL[UserPropertyUpdater::class.java].updateDynamicProperties()
                    DebugLog.d("UpdateService.doWork() - switch to inactive user, manual: $manual")
                    SL[FileLoggerService::class.java].logToExternalFile("switch to inactive user mode, manual: $manual")
                    reScheduleUpdate(applicationContext) // reschedule update to suit new user activity
                    return@withContext Result.success()
                } else if (isUserActive() && !isScheduledForActiveUser(appContext)) {
                    SL[UserPropertyUpdater::class.java].updateDynamicProperties()
                    DebugLog.d("UpdateService.doWork() - switch to active user, manual: $manual")
                    SL[FileLoggerService::class.java].logToExternalFile("switch to active user mode, manual: $manual")
                    reScheduleUpdate(applicationContext) // reschedule update to suit new user activity
                    return@withContext Result.success()
                }
            } else {
                // user has no fav channels, switch off updates
                SL[UserPropertyUpdater::class.java].updateDynamicProperties()
                // With no favorites, the forced reschedule reaches cancelAllWorkByTag in
                // scheduleUpdate, and failure is returned because no update was done.
                reScheduleUpdate(applicationContext)
                DebugLog.d("UpdateService.doWork() - no fav channel, manual: $manual")
                SL[FileLoggerService::class.java].logToExternalFile("no fav channel -> turn off updates, manual: $manual")
                return@withContext Result.failure()
            }

            // do update
            DebugLog.d("UpdateService.doWork(), manual: $manual, isUserActive: ${isUserActive()}")
            // The attempt time is stored before downloading, so a run that fails still counts
            // toward the 15-minute guard.
            config.setLastUpdateAttempt()
            SL[FileLoggerService::class.java].logToExternalFile("Update - START, manual: $manual")
            doProgramUpdate()
            // Widgets are refreshed only after doProgramUpdate returns without throwing.
            WidgetAlarm(applicationContext).startAlarmIfAnyWidgetExists()
            WidgetProviderFavChannels.updateMyWidgets()
            AnswersLog.updateDone(SystemClock.elapsedRealtime() - startTime, manual)
            SL[FileLoggerService::class.java].logToExternalFile("Update - DONE")
            return@withContext Result.success()
        } catch (ce: CancellationException) {
            SL.get(FileLoggerService::class).logToExternalFile("check - cancelled(${workerParams.tags.joinToString(", ")}): $ce")
            DebugLog.i("UpdateService background task fas canceled: $ce")
            throw ce
        } catch (e: IOException) {
            AnswersLog.updateFailConnection(e, SystemClock.elapsedRealtime() - startTime, manual)
            SL.get(FileLoggerService::class).logToExternalFile("check - IO failed: $e, rescheduled")
            DebugLog.w("UpdateService background task failed by IO", e)
            Core.getInstance().config.setUpdateRequested(true)
            return@withContext Result.retry()
        } catch (e: ServerApiError) {
            AnswersLog.updateFailApi(e, SystemClock.elapsedRealtime() - startTime, manual)
            SL.get(FileLoggerService::class).logToExternalFile("check - API error: $e, rescheduled")
            DebugLog.e("UpdateService background task failed", e)
            Core.getInstance().config.setUpdateRequested(true)
            return@withContext Result.retry()
        } catch (e: Exception) {
            AnswersLog.updateFailCritical(e, SystemClock.elapsedRealtime() - startTime, manual)
            SL.get(FileLoggerService::class).logToExternalFile("check - failed: $e, rescheduled")
            DebugLog.wtf("UpdateService background task failed critical", e)
            Core.getInstance().config.setUpdateRequested(true)
            return@withContext Result.retry()
        } finally {
            // This runs on every path after the lock was taken, including cancellation, so later
            // runs are not blocked forever.
            updateMutex.unlock()
        }
    }

    /**
     * Do actual data update task
     */
    @Throws(IOException::class, UpdateException::class, ServerApiError::class)
    private suspend fun doProgramUpdate() {
        DebugLog.d("UpdateService.doProgramUpdate() - START")
        // Display toast on the start of the service (for easier debugging reasons)
        withContext(Dispatchers.Main) {
            // The toast needs the main thread, so the whole block switches dispatcher, but it
            // shows only in debug builds.
            if (ProjectApp.isDebugBuildByPackageName()) {
                Toast.makeText(appContext, "TVProgram.cz update service started (debug)", Toast.LENGTH_LONG).show()
            }
        }
        // finally stops the trace even when the update throws.
        val myTrace: Trace = FirebasePerformance.getInstance().newTrace("UpdateService_doProgramUpdate")
        myTrace.start()

        try {
            val core: Core = Core.getInstance()
            val dbHelper: DbHelper = core.getDbHelper(true)
            val dataProvider: DataProvider = core.getDataProvider()
            var lastUpdateError: UpdateException? = null
            // Provides the channel version used next and the day budget (maxDaysDownload) used by
            // the loop.
            val statusInfo = StatusInfoUpdater().get()

            // Channels are updated before the favorite IDs are read, so the day downloads use the
            // refreshed channel list.
            ChannelUpdater(dbHelper, core.applicationContext).setCurrentChannelVersion(statusInfo.channelsVersion).doUpdate()

            // Update schedule for each TV program day
            val startOfDay = DateTimeUtil.getDate(0)

            // Check if user doesn't have favorite channels - if not then don't download TV program
            // This case rarely occurs, because UpdateService checks for existence of favorite
            // channels before running (it shouldn't run without any favorite, but whatever).
            val favoriteChannelsIds = dbHelper.favoriteChannelsIds
            // With no favorites, everything below is skipped, including the success timestamp and
            // clearing the update-requested flag.
            if (favoriteChannelsIds.isEmpty()) {
                DebugLog.d("UpdateService.doProgramUpdate() - No favorite channels to update")
            } else {
                // Notify server that updating started
                dataProvider.updateLastProgramUpdatesTask().doUpdate()
                // The number of days is limited both by this server budget and by the 15
                // iterations of day 0..14. For example, a budget of 3 with a task each day updates
                // offsets 0, 1 and 2, then stops at offset 3.
                var maxDaysUpdateCounter = statusInfo.maxDaysDownload.toInt()
                var updateDaysCounter = 0
                for (day in 0..14) {
                    // yield lets coroutine cancellation take effect between days, and isStopped
                    // covers WorkManager stopping the work.
                    yield()
                    if (isStopped) break
                    if (maxDaysUpdateCounter == 0) {
                        DebugLog.d("UpdateService.doProgramUpdate() - ended by day limit")
                        break
                    }
                    try {
                        val updateTask = dataProvider.updateProgramDayTask(startOfDay, favoriteChannelsIds)
                        // A null task for a day uses none of the budget; the loop still moves to
                        // the next date.
                        if (updateTask != null) {
                            --maxDaysUpdateCounter
                            // doUpdate returning false means the day had no program, which ends
                            // the loop; later days are not tried.
                            if (updateTask.doUpdate()) {
                                myTrace.incrementMetric("updatedDays", 1)
                                ++updateDaysCounter
                            } else {
                                DebugLog.i("UpdateService.doProgramUpdate() - end because of no program for dayOffset $day")
                                break
                            }
                        }
                    } catch (e: UpdateException) {
                        // An error for one day is remembered and the loop goes on; that day has
                        // already used one unit of the budget.
                        lastUpdateError = e
                        DebugLog.wtf("UpdateService.doProgramUpdate() failed", e)
                    }

                    // short pause before the next day
                    delay(10)

                    // update time
                    startOfDay.monthDay++
                    startOfDay.normalize(false)
                }

                // For example, if days 0 and 1 fail and day 2 succeeds, the counter is 1 and the
                // error is dropped. Only a run with no updated day rethrows the last error to
                // doWork's handlers.
                if (updateDaysCounter == 0 && lastUpdateError != null) {
                    // Throw error only if there were no succesful updates
                    throw lastUpdateError
                }

                // Recordings are fetched only for signed-in users. Every exception is caught here,
                // so a recordings failure never fails the program update, and a 401 is logged as a
                // remote logout rather than as wtf.
                if (core.config.isUserSignedIn()) {
                    try {
                        DebugLog.d("UpdateService.doProgramUpdate() - update recordings")
                        val apiService = SL[ApiService::class.java]
                        apiService.callApi(RecordingsRequest())
                    } catch (e: NotLoggedInException) {
                        DebugLog.w("UpdateService.doProgramUpdate() - user is not logged in")
                    } catch (e: IOException) {
                        DebugLog.e("UpdateService.doProgramUpdate() - update recordings failed", e)
                    } catch (e: UpdateException) {
                        DebugLog.wtf("UpdateService.doProgramUpdate() - update recordings failed", e)
                    } catch (e: ServerApiError) {
                        if (e.getErrorCode() != 401) {
                            DebugLog.wtf("UpdateService.doProgramUpdate() - update recordings failed", e)
                        } else {
                            DebugLog.e("UpdateService.doProgramUpdate() - remote logout (error code 401)", e)
                        }
                    } catch (e: Exception) {
                        DebugLog.wtf("UpdateService.doProgramUpdate() - update recordings failed", e)
                    }
                }
                DebugLog.d("UpdateService.doProgramUpdate() - DONE - maxDaysUpdateCounter: $maxDaysUpdateCounter")
                SL[FileLoggerService::class.java].logToExternalFile("Updated days: $updateDaysCounter")

                // Update event when EVERYTHING was updated successfully
                Core.getInstance().config.setLastSuccessfulUpdate()

                // All is OK, so remove info about update request
                Core.getInstance().config.setUpdateRequested(false)

                // Clear old data
                Core.getInstance().dbHelper.clearOldData()

                // Notify about favorite TV shows
                FavoriteProgramNotificationManager(appContext).checkAndInit()

                // Notify about data update
                if (updateDaysCounter > 0) {
                    // The view refresh message is sent only when at least one day got new data.
                    SL[GlobalHandlerService::class.java].sendEmptyMessage(R.id.msgRefreshView)
                }
            }
        } finally {
            myTrace.stop()
        }
    }
}
