/*
 * Sends the outcomes of program updates to Firebase Analytics as named events. Each event is built
 * from a bundle holding the exception class name, the update method ("manual" or "auto") and the
 * duration in milliseconds under "value". Each method that sends an event gets the analytics
 * instance from the application instance. The whole call is wrapped in a try block, so a failure
 * while logging is only written to DebugLog.wtf.
 */
package cz.alrino.android.tvprogram.core

import android.text.format.Time
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import cz.alrino.android.fw.DebugLog
import cz.alrino.android.tvprogram.exception.ServerApiError
import cz.alrino.android.tvprogram.exception.UpdateException
import cz.alrino.android.tvprogram.helpers.PlayRatingHelper

/**
 * Collection of methods to log data on firebase.
 */
object AnswersLog {
    /** Download of single channel file fails */
    @JvmStatic
    fun channelUpdate(e: Throwable?, oldVersion: Int, newVersion: Int, durationMillis: Long, channelCount: Int) {
    }

    /** some network operation failed */
    @JvmStatic
    fun networkOperation(
        servicePart: String?,
        e: Throwable?,
        responseCode: Int,
        message: String?,
        durationMillis: Long
    ) {
    }

    /** Count of channels changed */
    @JvmStatic
    fun channelsCountChange(oldOne: Int, newOne: Int) {
    }

    /** unexpected error when updating TV program */
    @JvmStatic
    fun errorProgramData(timeCode: String?, channelId: Int?, time: Time?) {
    }

    /** unexpected error when updating TV program */
    @JvmStatic
    fun errorMissingProgramForChannels(channelIds: Collection<Int>?) {
    }

    /** rate the app reaction */
    @JvmStatic
    fun rateApp(reaction: PlayRatingHelper.RateReaction?, arg: String?) {
    }

    /** outdated google sign-in token */
    @JvmStatic
    fun logOutdatetGoogleSignToken() {
    }

    /** sql unexpected error */
    fun errorSqlDb(ex: java.lang.Exception?, attempt: Int) {
    }

    @JvmStatic
    fun signIn(signed: Boolean) {
    }

    @JvmStatic
    fun logDisabledDocuments() {
    }

    /**
     * Reports a failed server API call and adds the error's own code as "code" beside the fields
     * the other update events carry.
     */
    @JvmStatic
    fun updateFailApi(ex: ServerApiError, durationMillis: Long, manual: Boolean) {
        try {
            // "method" is "manual" when manual is true and "auto" otherwise. "value" is the
            // duration in milliseconds.
            FirebaseAnalytics.getInstance(ProjectApp.instance).logEvent(
                "update_fail_api", bundleOf(
                    "exception" to ex.javaClass.simpleName,
                    "code" to ex.errorCode,
                    "method" to if (manual) "manual" else "auto",
                    "value" to durationMillis,
                )
            )
        } catch (ex: Exception) {
            // Catching here keeps a fault inside analytics from propagating to the code that
            // reported the update failure.
            DebugLog.wtf("AnswersLog.updateFailApi() failed", ex)
        }
    }

    /**
     * Reports an update that failed on the connection; unlike updateFailApi, this event carries no
     * "code" field and accepts any Throwable.
     */
    @JvmStatic
    fun updateFailConnection(ex: Throwable, durationMillis: Long, manual: Boolean) {
        try {
            FirebaseAnalytics.getInstance(ProjectApp.instance).logEvent(
                "update_fail_connection",
                bundleOf(
                    "exception" to ex.javaClass.simpleName,
                    "method" to if (manual) "manual" else "auto",
                    "value" to durationMillis,
                )
            )
        } catch (ex: java.lang.Exception) {
            DebugLog.wtf("AnswersLog.updateFailConnection() failed", ex)
        }
    }

    /**
     * Reports a critical update failure, naming the exception and, for an UpdateException, also
     * its cause.
     */
    @JvmStatic
    fun updateFailCritical(ex: Throwable, durationMillis: Long, manual: Boolean) {
        try {
            // Starts from the thrown class name; for example, a plain IllegalStateException gives
            // "IllegalStateException".
            var msg = ex.javaClass.simpleName
            val inner = ex.cause
            // Only an UpdateException with a non-null cause gets the suffix, so an UpdateException
            // wrapping an IOException is logged as "UpdateException:IOException", while one
            // without a cause stays "UpdateException".
            if (ex is UpdateException && inner != null) {
                msg += ":${inner.javaClass.simpleName}"
            }
            FirebaseAnalytics.getInstance(ProjectApp.instance).logEvent(
                "update_fail_critical", bundleOf(
                    "exception" to msg,
                    "method" to if (manual) "manual" else "auto",
                    "value" to durationMillis,
                )
            )
        } catch (ex: java.lang.Exception) {
            DebugLog.wtf("AnswersLog.updateFailConnection() failed", ex)
        }
    }

    /**
     * Reports an update that finished without error, using the same method and value fields as the
     * failure events.
     */
    @JvmStatic
    fun updateDone(durationMillis: Long, manual: Boolean) {
        try {
            // Carries no exception parameter, only the method and the duration.
            FirebaseAnalytics.getInstance(ProjectApp.instance).logEvent(
                "update_fail_done", bundleOf(
                    "method" to if (manual) "manual" else "auto",
                    "value" to durationMillis,
                )
            )
        } catch (ex: java.lang.Exception) {
            DebugLog.wtf("AnswersLog.updateDone() failed", ex)
        }
    }

}
