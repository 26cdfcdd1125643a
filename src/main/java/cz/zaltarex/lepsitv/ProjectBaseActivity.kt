package cz.zaltarex.lepsitv

import android.content.Intent
import android.os.Handler
import android.os.Message
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import cz.alrino.android.fw.DebugLog
import cz.zaltarex.lepsitv.helpers.NetworkStateReceiver

/**
 * Simple base activity, which handle connectivity state,
 * otherwise can serve little bit of code
 */
open class ProjectBaseActivity : AppCompatActivity(), NetworkStateReceiver.OfflineCallback,
    Handler.Callback {

    private var mRestartCalled: Boolean = false
    /**
     * Built with the activity on the main thread, so delayed messages arrive there through
     * handleMessage.
     */
    private var mLateHandler: Handler = Handler(this)

    override fun onStart() {
        DebugLog.d("ProjectBaseActivity.onStart()")
        super.onStart()
    }

    override fun onPostResume() {
        super.onPostResume()
        // The receiver is registered only while resumed; onPause unregisters it and clears the
        // callback.
        NetworkStateReceiver.setCallBack(this).enable(applicationContext, true)

        // Reports offline at once when resumed without a connection, without waiting for a
        // broadcast.
        if (!NetworkStateReceiver.isConnectionAvailable(applicationContext) && !mRestartCalled) {
            onOffline()
        }
        // Set by onRestart, which has already reported offline; it covers this resume only.
        mRestartCalled = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A child activity returning result code 10 closes this activity too.
        if (resultCode == 10) {
            finish()
        }
    }

    override fun onRestart() {
        DebugLog.d("ProjectBaseActivity.onRestart()")
        super.onRestart()
        if (!NetworkStateReceiver.isConnectionAvailable(applicationContext)) {
            onOffline()
        }
        mRestartCalled = true
    }

    /**
     * Disable BroadcastReceiver when not used
     */
    override fun onPause() {
        super.onPause()
        // Clearing the callback keeps connectivity changes from reaching a paused activity.
        NetworkStateReceiver.setCallBack(null).enable(applicationContext, false)
    }

    /**
     * Remove delayed message before close activity
     */
    override fun onStop() {
        super.onStop()
        // remove message if pending when activity is stopping to avoid potential leaks
        mLateHandler.removeCallbacksAndMessages(null)
    }

    override fun onOffline() {
        DebugLog.d("ProjectBaseActivity.onOffline()")
        if (ConfigProviderLocator.isDebugMode()) {
            Toast.makeText(this, "OFFLINE", Toast.LENGTH_SHORT).show()
        }
        // onOfflineLate runs after 15 s unless onOnline or onStop removes the message first.
        mLateHandler.sendMessageDelayed(
            mLateHandler.obtainMessage(MSG_OFFLINE_LATER),
            OFFLINE_REFRESH_TIMEOUT.toLong()
        )
    }

    fun onOfflineLate() {
        DebugLog.d("ProjectBaseActivity.onOfflineLater(), is connection already: ${NetworkStateReceiver.isConnectionAvailable(
            applicationContext
        )}")
    }

    override fun onOnline() {
        DebugLog.d("ProjectBaseActivity.onOnline()")
        // when back online remove delayed message
        if (ConfigProviderLocator.isDebugMode()) {
            Toast.makeText(this, "ONLINE", Toast.LENGTH_SHORT).show()
        }
        mLateHandler.removeMessages(MSG_OFFLINE_LATER)
    }

    /**
     * Handler.Callback - handle offline for some time before show
     * warning / notification, maybe base activity wouldn't be used
     *
     * @param msg message to handle
     */
    override fun handleMessage(msg: Message): Boolean {
        if (msg.what == MSG_OFFLINE_LATER) {
            onOfflineLate()
        }
        // Every message counts as handled, including unknown what values.
        return true
    }

    // enable, disable system bar for proper displaying
    fun controlSystemUI(showStatusBars: Boolean, showNavigationBars: Boolean) {
        // The caption bar is shown and hidden together with the status bars.
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        if (showStatusBars) {
            insetsController.show(
                WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.captionBar()
            )
        } else {
            insetsController.hide(
                WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.captionBar()
            )
        }

        if (showNavigationBars) {
            insetsController.show(WindowInsetsCompat.Type.navigationBars())
        } else {
            insetsController.hide(WindowInsetsCompat.Type.navigationBars())
        }
        // Hidden bars come back briefly on an edge swipe and then hide again.
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    companion object {
        private val MSG_OFFLINE_LATER = 1
        // delay for showing notification for go to "OFFLINE"
        private val OFFLINE_REFRESH_TIMEOUT = 15000 // in milliseconds
    }

}
