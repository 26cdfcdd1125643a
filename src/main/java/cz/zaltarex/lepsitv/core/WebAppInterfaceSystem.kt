/*
 * Exposes device, audio, window, update and picture-in-picture operations to the page in the
 * player's WebView through @JavascriptInterface methods, and sends player events back into the
 * page by running classSystem.* JavaScript through the activity. Calls from the page arrive on the
 * WebView's bridge thread, not the main thread, so methods that change the window hand the work to
 * runOnUiThread, while the rest query system services directly and return at once. The only
 * mutable state is lastvolume, which links the mute and unmute branches of VolumeSetMute. The
 * @Subscribe handlers receive nothing until registerEventBus has been called, and they stop after
 * unRegisterEventBus.
 */
package cz.zaltarex.lepsitv.core

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import cz.alrino.android.fw.DebugLog
import cz.zaltarex.lepsitv.ConfigProviderLocator
import cz.zaltarex.lepsitv.PlayerActivity
import cz.zaltarex.lepsitv.event.NewTokenEvent
import cz.zaltarex.lepsitv.event.PlayerPauseEvent
import cz.zaltarex.lepsitv.event.PlayerPipCloseEvent
import cz.zaltarex.lepsitv.event.PlayerPlayEvent
import cz.zaltarex.lepsitv.event.PlayerSkipToNextEvent
import cz.zaltarex.lepsitv.event.PlayerSkipToPreviousEvent
import cz.zaltarex.lepsitv.helpers.PipHelper
import cz.zaltarex.lepsitv.helpers.UpdateApp
import cz.zaltarex.lepsitv.utils.DeviceUtils
import cz.zaltarex.lepsitv.utils.hasPermission

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

/**
 * Holds the player activity for window, orientation and JavaScript calls, and uses its application
 * context for lookups that do not need the activity.
 */
class WebAppInterfaceSystem(private val mPlayerActivity: PlayerActivity) {

    /**
     * Volume read just before the last mute, restored on unmute; it starts at 0 until the first
     * mute.
     */
    private var lastvolume = 0
    /**
     * The application context does not depend on the activity's window, so it suits service and
     * identifier lookups.
     */
    private val context: Context = mPlayerActivity.applicationContext

    @JavascriptInterface
    fun GetAppLibVersion(): String {
        // A fixed string, independent of the installed package version that GetVerzeAPK reports.
        return "1.1.51"
    }

    @JavascriptInterface
    fun Exit() {
        DebugLog.d("WebAppInterfaceSystem.Exit()")
        // Reports a cancelled result and hands back the intent that launched the activity before
        // finishing it.
        mPlayerActivity.setResult(Activity.RESULT_CANCELED, mPlayerActivity.intent)
        mPlayerActivity.finish()
    }

    @JavascriptInterface
    fun BackToExit() {
        DebugLog.d("WebAppInterfaceSystem.BackToExit()")
        Exit()
    }

    @JavascriptInterface
    fun VolumeGet(): Int {
        // Reads the media stream, the same stream that VolumeSet and VolumeGetMax use, so values
        // from all three share one scale.
        val am = mPlayerActivity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        DebugLog.d("VolumeGet " +  am.getStreamVolume(AudioManager.STREAM_MUSIC))
        return am.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    @JavascriptInterface
    fun VolumeSet(volume: Int) {
        val am = mPlayerActivity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Flags 0 applies the level without showing the system volume UI; the value is not clamped
        // here and should stay within 0..VolumeGetMax().
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        DebugLog.d("VolumeSet " + volume)
    }

    @JavascriptInterface
    fun Indetification(): String {
        // Hashes the device identifier with md5, so the page receives a hex digest rather than the
        // raw value; hex digits pass through Uri.encode unchanged, and if MD5 is unavailable the
        // result is an empty string.
        val deviceId = DeviceUtils.getDeviceIdentification(context)
        return Uri.encode(md5(deviceId))
    }

    @JavascriptInterface
    fun getAdvertisingID(): String? {
        // The advertising ID lookup blocks, which is acceptable on the bridge thread; any
        // exception is logged and turned into null for the page.
        return kotlin.runCatching {
            AdvertisingIdClient.getAdvertisingIdInfo(context).id
        }.onFailure {
            DebugLog.e("WebAppInterfaceSystem.getAdvertisingID failed", it)
        }.getOrNull()
    }

    @JavascriptInterface
    fun ChangeUserKey(newUserKey: String) {
        DebugLog.d("WebAppInterfaceSystem.ChangeUserKey()")
        ConfigProviderLocator.onUserKeyChanged(newUserKey)
    }

    @JavascriptInterface
    fun keepScreenOn(keepScreenOn: Boolean) {
        DebugLog.d("WebAppInterfaceSystem.keepScreenOn($keepScreenOn)")
        // Window flags must be changed on the UI thread, so the change is posted and may apply
        // after this call has returned.
        mPlayerActivity.runOnUiThread {
            if (keepScreenOn) {
                mPlayerActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                mPlayerActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    @JavascriptInterface
    fun controlSystemUI(isSystemUIVisible: Boolean, isActionbarVisible: Boolean): Boolean {
        DebugLog.d("WebAppInterfaceSystem.controlSystemUi($isSystemUIVisible, $isActionbarVisible)")
        // Returns true as soon as the change is posted, before controlSystemUI has run on the UI
        // thread.
        mPlayerActivity.runOnUiThread { mPlayerActivity.controlSystemUI(isSystemUIVisible, isActionbarVisible) }
        return true
    }

    private fun md5(s: String): String {
        try {
            // Any failure to get the MD5 engine falls through to the empty-string return below.
            val digest = MessageDigest.getInstance("MD5")
            digest.update(s.toByteArray())
            val messageDigest = digest.digest()

            val hexString = StringBuilder()
            for (aMessageDigest in messageDigest) {
                // Masking with 0xFF turns the signed byte into 0..255 before hex conversion, so a
                // byte of -1 is written as ff instead of a sign-extended value.
                hexString.append(Integer.toHexString(0xFF and aMessageDigest.toInt()))
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return ""
    }

    @JavascriptInterface
    fun VolumeSetMute(mute: Boolean) {
        DebugLog.d("VolumeSetMute " + if (mute) "1" else "0")

        // Worked case: at volume 7, muting stores 7 and sets 0, and unmuting sets 7 again; muting
        // twice in a row stores 0 the second time, so the next unmute falls back to 1.
        if (mute) {
            lastvolume = VolumeGet()
            VolumeSet(0)
        } else {
            // Avoids restoring 0 when nothing was saved, so unmuting always makes the stream
            // audible at level 1 or higher.
            if (lastvolume == 0)
                lastvolume = 1
            VolumeSet(lastvolume)
        }
    }


    @JavascriptInterface
    fun VolumeGetMax(): Int {
        val am = mPlayerActivity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }

    @JavascriptInterface
    fun UpdateAPK() {
        DebugLog.d("WebAppInterfaceSystem.UpdateAPK() - deprecated - do nothing now")
    }

    @JavascriptInterface
    fun ForceUpdateAPK(url: String?): Boolean {
        DebugLog.d("WebAppInterfaceSystem.ForceUpdateAPK($url)")
        // From Android 8 the app must hold the install-packages permission, so without it the
        // method returns false and nothing is downloaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // required from Android 8
            if (!context.hasPermission(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
                DebugLog.w("WebAppInterfaceSystem.ForceUpdateAPK(), mot possible because of missing permission")
                return false
            }
        }
        // Throws if the page passes null; true only means the download was started, not that it
        // finished or installed.
        UpdateApp(context, mPlayerActivity.lifecycle).downloadAndInstallUpdateAsync(url!!)
        return true
    }

    @JavascriptInterface
    fun GetVerzeAPK(): String {
        return try {
            // Returns the installed versionName; an unknown package name is logged and gives an
            // empty string.
            mPlayerActivity.packageManager.getPackageInfo(mPlayerActivity.packageName, 0).versionName
        } catch (ex: PackageManager.NameNotFoundException) {
            DebugLog.wtf("WebAppInterfaceSystem.GetVerzeAPK()", ex)
            ""
        }

    }

    @JavascriptInterface
    fun SyncCookie() {
        // Writes the cookie store to persistent storage so cookies set by the page survive a
        // process restart.
        CookieManager.getInstance().flush()
    }

    @JavascriptInterface
    fun Market(id: String): Boolean {
        return try {
            // Returns false when no installed app handles the market: scheme.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id"))
            mPlayerActivity.startActivity(intent)
            true
        } catch (ex: ActivityNotFoundException) {
            false
        }
    }

    @JavascriptInterface
    fun OpenURLBrowser(url: String): Boolean {
        return try {
            // The system chooses the handler for the URL; false means no activity could open it.
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            mPlayerActivity.startActivity(i)
            true
        } catch (ex: ActivityNotFoundException) {
            false
        }
    }

    @JavascriptInterface
    fun OpenHBOMAX(url: String): Boolean {
        // First tries to open the URL in one specific package; if that package is missing, it
        // opens that package's store page instead, and returns false only when neither can be
        // started.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage("com.hbo.hbonow")
            mPlayerActivity.startActivity(intent)
            return true
        } catch (activityNotFound: ActivityNotFoundException) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.hbo.hbonow"));
                mPlayerActivity.startActivity(intent)
                return true
            } catch (activityNotFound: ActivityNotFoundException) {
            }
        }
        return false
    }

    @JavascriptInterface
    fun GetRefreshRate(): Float {
        return try {
            val wm = mPlayerActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Any failure is logged and returns 0.0f, which the page can treat as an unknown rate.
            wm.defaultDisplay.refreshRate
        } catch (e: Exception) {
            DebugLog.e("WebAppInterfaceSystem.GetRefreshRate()")
            0.0f
        }

    }

    @JavascriptInterface
    fun IsPip(): Boolean {
        DebugLog.d("WebAppInterfaceSystem.IsPip()")
        var isInPictureInPictureMode = false
        // The PiP state is read only where PipHelper reports support; elsewhere the result is
        // false.
        if (PipHelper.isPipSupported(context)) {
            isInPictureInPictureMode = mPlayerActivity.isInPictureInPictureMode
        }
        return isInPictureInPictureMode
    }

    @JavascriptInterface
    fun IsPiPAvailable(): Boolean {
        val pipSupported = PipHelper.isPipSupported(context)
        DebugLog.d("WebAppInterfaceSystem.IsPiPAvailable(): $pipSupported")
        return pipSupported
    }

    @JavascriptInterface
    fun PipOpen(): Boolean {
        DebugLog.d("WebAppInterfaceSystem.PipOpen()")
        // Any exception from entering picture-in-picture, for example on a device without support,
        // is logged and reported to the page as false.
        val result = kotlin.runCatching {
            mPlayerActivity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        }
        result.exceptionOrNull()?.let {
            DebugLog.wtf("WebAppInterfaceSystem.PipOpen() failed", it)
            return false
        }
        return true
    }

    @JavascriptInterface
    fun GetSettingAccelerometerRotation(): Boolean {
        DebugLog.d("WebAppInterfaceSystem.GetSettingAccelerometerRotation()")
        // The system setting is 1 when auto-rotate is on; a missing setting counts as 0, so the
        // result is false.
        return Settings.System.getInt(mPlayerActivity.applicationContext.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @JavascriptInterface
    fun SetScreenOrientationSensor(state: String) {
        DebugLog.d("WebAppInterfaceSystem.SetScreenOrientationSensor($state)")

        // Any state other than "landscape" or "portrait", including an empty string, lets the user
        // rotate freely.
        if (state == "landscape") {
            mPlayerActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            DebugLog.d("WebAppInterfaceSystem - SCREEN_ORIENTATION_SENSOR_LANDSCAPE")
        } else if (state == "portrait") {
            mPlayerActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
            DebugLog.d("WebAppInterfaceSystem - SCREEN_ORIENTATION_USER_PORTRAIT")
        } else {
            mPlayerActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            DebugLog.d("WebAppInterfaceSystem - SCREEN_ORIENTATION_FULL_USER")
        }
    }

    @JavascriptInterface
    fun GetScreenOrientationSensor(): String {
        DebugLog.d("WebAppInterfaceSystem.GetScreenOrientationSensor()")
        // Mirrors SetScreenOrientationSensor: the free-rotation state, or any orientation set
        // elsewhere, returns an empty string.
        if (mPlayerActivity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            return "landscape"
        } else if (mPlayerActivity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) {
            return "portrait"
        }
        return ""
    }

    @JavascriptInterface
    @Throws(IllegalAccessException::class)
    fun getDeviceBuildInfo(): String {
        // Builds one JSON object keyed by the public field names of Build, with each field's
        // current value.
        val deviceInfo = mutableMapOf<String, Any?>()
        for (field in Build::class.java.fields) {
            // static fields ignore the receiver argument
            deviceInfo[field.name] = field.get(field.name)
        }

        return JSONObject(deviceInfo.toMap()).toString()
    }

    @JavascriptInterface
    fun firebaseSetUserId(userId: String) {
        DebugLog.d("WebAppInterfaceSystem.firebaseSetUser($userId)")
        // Both Firebase calls only forward to ConfigProviderLocator, which owns the analytics
        // setup.
        ConfigProviderLocator.firebaseSetUserId(userId)
    }

    @JavascriptInterface
    fun firebaseSetUserProperty(name: String, value: String) {
        DebugLog.d("WebAppInterfaceSystem.firebaseSetUser($name, $value)")
        ConfigProviderLocator.firebaseSetUserProperty(name, value)
    }

    @JavascriptInterface
    fun firebaseLogEvent(eventName: String, value: Any) {
        DebugLog.d("WebAppInterfaceSystem.firebaseSetUser($eventName. $value)")
    }

    @JavascriptInterface
    fun SwitchPlayer(player: String?) {
    }

    // --------------------------------------------
    // Events from PlayerActivity
    // --------------------------------------------
    @Subscribe
    @Suppress("UNUSED_PARAMETER")
    fun onPlayerSkipToNextEvent(event: PlayerSkipToNextEvent?) {
        DebugLog.d("WebAppInterfaceSystem.onPlayerSkipToNextEvent()")
        // Each player event is forwarded by calling a classSystem function in the page; the
        // callback only logs once the script has run.
        mPlayerActivity.evaluateJavascript("classSystem.NextPorad()") {
            DebugLog.d("classSystem.NextPorad()")
        }
    }

    @Subscribe
    @Suppress("UNUSED_PARAMETER")
    fun onPlayerSkipToPreviousEvent(event: PlayerSkipToPreviousEvent?) {
        DebugLog.d("WebAppInterfaceSystem.onPlayerSkipToPreviousEvent()")
        mPlayerActivity.evaluateJavascript("classSystem.PrevPorad()") {
            DebugLog.d("classSystem.PrevPorad()")
        }
    }

    @Subscribe
    fun onPlayerPipCloseEvent(event: PlayerPipCloseEvent) {
        DebugLog.d("WebAppInterfaceSystem.PipClose()")
        // The force-close flag is written into the script as a literal, so the page receives the
        // same boolean the event carried.
        mPlayerActivity.evaluateJavascript("classSystem.PipClose(${event.isForceClose})") {
            DebugLog.d("classSystem.PipClose(${event.isForceClose})")
        }
    }

    @Subscribe
    @Suppress("UNUSED_PARAMETER")
    fun onPlayerPlayEvent(event: PlayerPlayEvent?) {
        // Play and pause are forwarded only while the activity is in picture-in-picture, and that
        // state is read only on Android 8 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !mPlayerActivity.isInPictureInPictureMode) return
        DebugLog.d("WebAppInterfaceSystem.PipPlay()")
        mPlayerActivity.evaluateJavascript("classSystem.PipPlay()") {
            DebugLog.d("classSystem.PipPlay()")
        }
    }

    @Subscribe
    @Suppress("UNUSED_PARAMETER")
    fun onPlayerPauseEvent(event: PlayerPauseEvent?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !mPlayerActivity.isInPictureInPictureMode) return
        DebugLog.d("WebAppInterfaceSystem.PipPause()")
        mPlayerActivity.evaluateJavascript("classSystem.PipPause()") {
            DebugLog.d("classSystem.PipPause()")
        }
    }

    // --------------------------------------------
    // Events from Services
    // --------------------------------------------
    @Subscribe(sticky = true)
    @Suppress("UNUSED_PARAMETER")
    fun onNewTokenEvent(event: NewTokenEvent) {
        throw NullPointerException()
    }

    fun registerEventBus() {
        DebugLog.d("WebAppInterfaceSystem.initEventBus()")
        val eventBus = EventBus.getDefault()
        // EventBus refuses to register the same subscriber twice, so the check makes repeated
        // calls harmless.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
        }
    }

    fun unRegisterEventBus() {
        DebugLog.d("WebAppInterfaceSystem.initEventBus()")
        val eventBus = EventBus.getDefault()
        // Unregistering only when registered keeps repeated or unmatched calls from reaching
        // EventBus.
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this)
        }
    }
}
