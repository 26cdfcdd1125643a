package cz.alrino.android.tvprogram.core

import cz.alrino.android.fw.DebugLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Collects information of unreported errors.
 */
object FirebaseLogsInfoProvider {
    /**
     * Count of firebase sessions saved locally without their report.
     */
    private var count = -1
    /**
     * Makes concurrent first calls scan the directory only once.
     */
    private val lock = Mutex()

    /**
     * Checks the count of session files stored on device.
     */
    private fun initCounter() {
        DebugLog.d("FirebaseLogsInfoProvider.initCounter()")
        // Counts the Crashlytics directory entries whose names contain a dot. A missing directory,
        // where list returns null, counts as 0.
        val sessionFiles = File(ProjectApp.instance.filesDir, ".com.google.firebase.crashlytics")
            .list { _, name -> name.contains(".") }
        count = sessionFiles?.size ?: 0
    }

    /**
     * Evaluates the count of session files and passes it to the callback.
     */
    fun evalCount(resultCallBack: (Int) -> Unit) {
        // A positive cached count is delivered at once on the caller's thread. Zero or unset goes
        // through the coroutine.
        if (count > 0) {
            resultCallBack.invoke(count)
        } else {
            GlobalScope.async(Dispatchers.IO) {
                lock.withLock {
                    // Checked again under the lock. A cached 0 is not rescanned, only delivered
                    // again.
                    if (count < 0) {
                        initCounter()
                    }
                }
                // The callback always runs on the main thread in this branch.
                withContext(Dispatchers.Main) {
                    resultCallBack.invoke(count)
                }
            }
        }
    }
}
