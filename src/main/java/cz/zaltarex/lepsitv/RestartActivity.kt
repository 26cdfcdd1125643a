/*
 * Shows a screen after a connection failure, checks whether the network is reachable, and returns
 * a result code to the activity that opened it: 0 means retry and 10 means exit. While the screen
 * is resumed, a coroutine sends a HEAD request and picks a message based on the answer. It then
 * closes itself with 0 after a random pause. A shared flag stops the screen from being opened
 * twice; the flag is cleared again in onPause. A callback that reports the device back online also
 * closes the screen with 0.
 */
package cz.zaltarex.lepsitv

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cz.alrino.android.fw.DebugLog
import cz.zaltarex.lepsitv.delegates.viewBinding
import cz.zaltarex.lepsitv.lib.R
import cz.zaltarex.lepsitv.lib.databinding.ActivityRestartBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.IOException

class RestartActivity : ProjectBaseActivity() {

	companion object {
		/**
		 * Set when the screen is launched and reset in onPause, so any call made in between only
		 * logs.
		 */
		private var sCalled = false

		fun call(activity: Activity) {
			if (!sCalled) {
				DebugLog.d("RestartActivity.call()")
				val intent = Intent(activity, RestartActivity::class.java)
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
				activity.startActivityForResult(intent, 0)
				sCalled = true
			} else {
				DebugLog.d("RestartActivity.call() - duplicated call")
			}
		}
	}

	internal val binding: ActivityRestartBinding by viewBinding(ActivityRestartBinding::inflate)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding.btnRetry.requestFocus()
		setup()
		binding.btnSetupConnection.setOnClickListener {
			try {
				// On Android 10 and later this opens the connectivity panel, and on older versions
				// the TV settings network screen. If that screen is missing, it falls back to the
				// Wi-Fi settings.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					startActivity(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY))
				} else {
					val intent = Intent(Intent.ACTION_MAIN)
					intent.setClassName("com.android.tv.settings", "com.android.tv.settings.connectivity.NetworkActivity")
					startActivity(intent);
				}
			} catch (e: ActivityNotFoundException) {
				try {
					startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
				} catch (e: Exception) {
					DebugLog.wtf("No network settings activity found")
				}
			}
		}
		binding.btnRetry.setOnClickListener {
			// The code 0 asks the caller to retry, while 10 (used by Exit and Back) asks it to
			// exit.
			setResult(0)
			finish()
		}
		binding.btnExit.setOnClickListener {
			setResult(10)
			finish()
		}
	}

	override fun onPause() {
		DebugLog.d("RestartActivity.onPause()")
		super.onPause()
		sCalled = false
	}

	private fun setup() {
		lifecycleScope.launch {
			// This block runs again on every resume, so the check and the timer restart each time.
			repeatOnLifecycle(Lifecycle.State.RESUMED) {
				DebugLog.d("RestartActivity - connection verification")
				binding.txtError.setText(R.string.check_internet)
				// If the check succeeds, the network works and the service is at fault, so the
				// settings button is hidden.
				if (checkInternetAccessByGoogleCall()) {
					binding.txtError.setText(R.string.without_service)
					binding.btnSetupConnection.visibility = View.INVISIBLE
				} else {
					binding.txtError.setText(R.string.without_internet)
					binding.btnSetupConnection.visibility = View.VISIBLE
				}
				do {
					// random pause spread evenly around the base delay
					val pauseBeforeRetry = RECHECK_INITIAL_DELAY_IN_MS - RECHECK_INITIAL_SCATTER_IN_MS / 2 +
						(Math.random() * RECHECK_INITIAL_SCATTER_IN_MS).toLong()
					DebugLog.d("RestartActivity - automatic restart after $pauseBeforeRetry ms")
					delay(pauseBeforeRetry)
					setResult(0)
					finish()
				} while (isActive)
			}
		}
	}

	private suspend fun checkInternetAccessByGoogleCall(): Boolean {
		return withContext(Dispatchers.IO) {
			var success = false
			try {
				val request = Request.Builder().url(CONNECTION_CHECK_URL).head().build()
				// Only a 2xx status counts as success; an IOException leaves the result false.
				success = ConfigProviderLocator.getHttpClient().newCall(request).execute().use {
					it.isSuccessful
				}
				DebugLog.d("RestartActivity.callGoogleServer(): success: $success")
			} catch (e: IOException) {
				DebugLog.w("RestartActivity.callGoogleServer(): failed", e)
			}
			success
		}
	}

	override fun onBackPressed() {
		setResult(10)
		finish()
	}

	override fun onOnline() {
		super.onOnline()
		DebugLog.d("RestartActivity.onOnline()")
		setResult(0)
		finish()
	}

	override fun onOffline() {
	}

}
