/*
 * Hosts a web page that drives native video playback: the page runs in a WebView and reaches the
 * activity through three JavaScript interfaces, and the activity calls back into the page with
 * evaluateJavascript on lifecycle, key, rotation and picture-in-picture events. The video view
 * belongs to a bound PlayerService and is placed under or over the WebView by the public sizing
 * and positioning methods, through padding and layout params. After each page load, and again on
 * resume, the activity asks the page classSystem.Ready(). A ready page gets the event bus
 * registered, while load and server errors restart the activity. Cast discovery is optional:
 * prepareCast sets it up, and onResume and onPause then switch it on and off.
 */
package cz.zaltarex.lepsitv

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.PictureInPictureParams
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import cz.alrino.android.fw.DebugLog
import cz.zaltarex.lepsitv.cast.CastSessionManagerListener
import cz.zaltarex.lepsitv.core.PlayerService
import cz.zaltarex.lepsitv.core.WebAppInterfaceCast
import cz.zaltarex.lepsitv.core.WebAppInterfacePlayer
import cz.zaltarex.lepsitv.core.WebAppInterfaceSystem
import cz.zaltarex.lepsitv.delegates.viewBinding
import cz.zaltarex.lepsitv.event.PlayerPipCloseEvent
import cz.zaltarex.lepsitv.helpers.AndroidBug5497Workaround
import cz.zaltarex.lepsitv.helpers.VolumeReceiver
import cz.zaltarex.lepsitv.lib.R
import cz.zaltarex.lepsitv.lib.databinding.ActivityPlayBinding
import cz.zaltarex.lepsitv.utils.DeviceUtils

import org.greenrobot.eventbus.EventBus

/**
 * The activity is also its own ServiceConnection: onStart binds PlayerService with this and onStop
 * unbinds it, so playerService is non-null only between connection and disconnection.
 */
open class PlayerActivity : ProjectBaseActivity(), ServiceConnection {
    private val binding by viewBinding(ActivityPlayBinding::inflate)
    private val sessionManagerListener = CastSessionManagerListener(this)

    /**
     * Both stay null until prepareCast succeeds; onResume and onPause use them with !! only once
     * castDetection is set, which happens in that same call.
     */
    var mediaRouteSelector: MediaRouteSelector? = null
    var router: MediaRouter? = null
    /**
     * Read by the route callbacks from prepareCast: while true, added or changed routes do not
     * trigger ReDetect. Nothing in this class sets it.
     */
    var remoteConnected: Boolean = false
    /**
     * True only after the page answered classSystem.Ready() with exactly "true", and reset to
     * false at the start of each page load. It gates restarts on network errors and decides
     * whether back finishes the activity.
     */
    var onPageFinishedReady: Boolean = false
        private set

    private lateinit var systemInterface: WebAppInterfaceSystem
    var smartCastInterface: WebAppInterfaceCast? = null
    /**
     * Set at the end of a successful prepareCast so that onResume and onPause re-add and remove
     * the route callback and the session listener.
     */
    private var castDetection: Boolean = false

    /**
     * True between onStop and the next onStart; it blocks error restarts and picture-in-picture
     * while the activity is stopped.
     */
    private var mStopped: Boolean = false
    private var mVolumeReceiver: VolumeReceiver? = null
    /**
     * Uses a main-looper Handler, so onChange may call into the WebView directly.
     */
    private val rotationObserver =
            object : ContentObserver(Handler(Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) {
                    DebugLog.d("PlayerActivity.ContentObserver()")
                    binding.webView.evaluateJavascript("(function() { classSystem.ChangetSettingAccelerometerRotation(); })()") {
                        DebugLog.d("classSystem.ChangetSettingAccelerometerRotation()")
                    }
                }
            }

    private var playerService: PlayerService? = null
    private var mediaRouterCallback: MediaRouter.Callback? = null

    val webview: WebView
        get() = binding.webView

    val mediaRouteButton: MediaRouteButton
        get() = binding.mediaRouteButton

    /**
     * Both getters go through the shared CastContext, and a null context gives null here instead
     * of an exception.
     */
    val castSession: CastSession?
        get() = CastContext.getSharedInstance()?.sessionManager?.currentCastSession

    private val castContext: CastContext?
        get() = CastContext.getSharedInstance()

    /**
     * The binder is cast to PlayerService.LocalBinder, so only a local bind to PlayerService works
     * here; the service is handed the video view to render into.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        playerService = (service as PlayerService.LocalBinder).service
        playerService?.setPlayerView(binding.videoView)

    }

    override fun onServiceDisconnected(name: ComponentName) {
        playerService = null
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		DebugLog.d("PlayerActivity.onCreate()")

        setTitle(R.string.app_name)

        // The spinner starts hidden; onWebViewLoaded also hides it once the page reports ready.
        binding.progressBar.visibility = View.GONE
        AndroidBug5497Workaround.assistActivity(this)
        binding.run {
            videoView.useController = false
            videoView.requestFocus()

            webView.webViewClient = object : WebViewClient() {
                // Focus is cleared and requested again so the freshly loaded page gets key focus,
                // then readiness is checked.
                override fun onPageFinished(view: WebView, url: String) {
                    DebugLog.d("PlayerActivity.webView.onPageFinished")
                    view.clearFocus()
                    view.requestFocus()

                    onWebViewLoaded()
                }

                override fun onReceivedError(
                        view: WebView,
                        errorCode: Int,
                        description: String,
                        failingUrl: String
                ) {
                    DebugLog.e("PlayerActivity.webView.onReceivedError:  $errorCode $description $failingUrl")

                    // Network connection error
                    if (!mStopped && !onPageFinishedReady && description != "net::ERR_FAILED") {
                        RestartActivity.call(this@PlayerActivity)
                    }
                }

                // Both error callbacks share one rule, since this one only forwards to the other.
                @TargetApi(Build.VERSION_CODES.M)
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Redirect to deprecated method
                    onReceivedError(view, error.errorCode, error.description.toString(), request.url.toString())
                }

                override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                    // A 5xx response to the page itself restarts the activity while it is
                    // visible; sub-resources (images, scripts) do not.
                    DebugLog.e("PlayerActivity.webView.onReceivedHttpError: " + errorResponse.statusCode)

                    // Server error
                    if (errorResponse.statusCode >= 500 && request.isForMainFrame && !mStopped) {
                        RestartActivity.call(this@PlayerActivity)
                    }
                }
            }
            webView.webChromeClient = WebChromeClient()
            webView.settings.apply {
                javaScriptEnabled = true
                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = true
                mixedContentMode =
                        WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
            // These three names are how page script reaches native code; systemInterface and
            // smartCastInterface keep references for later calls from the activity.
            webView.addJavascriptInterface(WebAppInterfacePlayer(this@PlayerActivity), "classPlayer")
            webView.addJavascriptInterface(WebAppInterfaceSystem(this@PlayerActivity).also { systemInterface = it }, "classSystem")
            webView.addJavascriptInterface(WebAppInterfaceCast(this@PlayerActivity).also { smartCastInterface = it }, "smartcast")
            webView.setBackgroundColor(Color.TRANSPARENT)
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            webView.requestFocus()

            // Builds and loads the start URL, passing the intent extras; onNewIntent runs the same
            // method again.
            loadWebViewContent(intent.extras)

            // The page is told to re-read the auto-rotate setting whenever it changes, until
            // onDestroy.
            contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver)
        }
    }

    /**
     * Asks the source selector for a URL, applies the URL template, adds the extras as parameters
     * when there are any, and loads the result. The event bus is unregistered first;
     * onWebViewLoaded registers it again only when the new page reports ready.
     */
    private fun loadWebViewContent(extras: Bundle?) {
        systemInterface.unRegisterEventBus()
        val urlParamProvider = ConfigProviderLocator.getUrlParamProvider()
        ConfigProviderLocator.provideSourceSelector(this).loadWithCallback { (url, errorMessage) ->
            url?.let {
                val finalUrl: Uri = urlParamProvider.getUrlWithTemplate(it)
                val finalUrlWithParams =
                        if (extras == null) finalUrl
                        else {
                            DebugLog.d("PlayerActivity.WebView additional parameters from intent extrass will be added")
                            urlParamProvider.addAdditionalParameters(finalUrl, extras)
                        }

                val currentUrl = binding.webView.originalUrl
                DebugLog.d("PlayerActivity.WebView, loadUrl: $finalUrlWithParams ($currentUrl)")
    
                finalUrlWithParams.toString().let {
                    // Comparing with originalUrl skips reloading a page already shown, for example
                    // when onNewIntent brings identical extras.
                    if (binding.webView.originalUrl != it) {
                        binding.webView.loadUrl(it)
                    }
                }
            }

            // An error message is shown even when a URL also came back; in that case the page
            // still loads and OK just closes the dialog.
            errorMessage?.run {
                AlertDialog.Builder(this@PlayerActivity).run {
                    setMessage("\n$errorMessage\n")
                    // OK finishes the activity only when no URL came back, since url ?: finish()
                    // evaluates finish() only for null.
                    setPositiveButton(android.R.string.ok) { _, _ -> url ?: finish() }
                    show()
                }
            }
        }
    }

    /**
     * setIntent keeps getIntent in step with the new extras before the page is loaded with them.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        DebugLog.d("PlayerActivity.onNewIntent()")

        loadWebViewContent(intent.extras)
    }

    /**
     * This runs on every onPageFinished; each page load replaces the VolumeReceiver of the last.
     */
    protected fun onWebViewLoaded() {
        mVolumeReceiver?.let { unregisterReceiver(it) }
        mVolumeReceiver = VolumeReceiver(binding.webView)
        registerReceiver(
                mVolumeReceiver,
                IntentFilter("android.media.VOLUME_CHANGED_ACTION")
        )

        // The flag drops to false before the asynchronous answer arrives, so any check made in
        // between treats the page as not ready.
        onPageFinishedReady = false

        try {
            binding.webView.evaluateJavascript("(function() { return classSystem.Ready(); })()") {
                // evaluateJavascript returns the result JSON-encoded, so only a boolean true
                // matches; null, undefined, or the string "true" (which arrives quoted) all count
                // as not ready.
                onPageFinishedReady = it == "true"
                DebugLog.d("PlayerActivity.webView.evaluateJavascript classSystem.Ready(): " + it + " = " + onPageFinishedReady)

                if (onPageFinishedReady) {
                    // Event bus registration follows readiness; loadWebViewContent and onDestroy
                    // undo it.
                    systemInterface.registerEventBus()

                    binding.progressBar.visibility = View.GONE
                } else {
                    DebugLog.d("PlayerActivity.webView.evaluateJavascript - not ready")
                }
            }
        } catch (e: Exception) {
            // A thrown evaluation means the page cannot be queried at all, and the activity
            // restarts.
            DebugLog.d("PlayerActivity.webView.evaluateJavascript - not ready")
            RestartActivity.call(this@PlayerActivity)
        }
    }

    public override fun onResume() {
        DebugLog.d("PlayerActivity.onResume()")

        // Cast callbacks are re-added only once prepareCast has succeeded; onPause removes them.
        if (castDetection) {
            router?.let { instance ->
                instance.addCallback(mediaRouteSelector!!, mediaRouterCallback!!, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
            }
            castContext?.sessionManager?.addSessionManagerListener(
                    sessionManagerListener,
                    CastSession::class.java
            )
        }

        super.onResume()

        try {
            // Unlike onWebViewLoaded, a not-ready answer here reloads the page instead of waiting;
            // the reload's onPageFinished then runs the full readiness check.
            binding.webView.evaluateJavascript("(function() { return classSystem.Ready(); })()") {
                // Ensure that the page is fully loaded
                onPageFinishedReady = it == "true"
                if (!onPageFinishedReady) {
                    DebugLog.d("PlayerActivity.webView.evaluateJavascript - not ready - force reload")
                    binding.webView.reload()
                }
            }
        } catch (e: Exception) {
            DebugLog.d("PlayerActivity.webView.evaluateJavascript - not ready - force reload")
            binding.webView.reload()
        }
    }

    public override fun onUserLeaveHint() {
        // Picture-in-picture needs Android O or later and the feature, the service playing in the
        // foreground, and a device that is not a TV. The page must not answer "false" to
        // IsPipEnabled, and the activity must still be started when the answer arrives; any other
        // answer, null included, allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            playerService?.let {
                if (it.isPlaying
                        && !it.isPlayingOnBackground
                        && !DeviceUtils.isTV(this)) {
                    binding.webView.evaluateJavascript("(function() { return classSystem.IsPipEnabled(); })()") {
                        DebugLog.d("PlayerActivity.webView.evaluateJavascript - classSystem.IsPipEnabled(): $it")
                        if (it != "false" && !mStopped) {
                            enterPictureInPictureMode(PictureInPictureParams.Builder().build())
                        }
                    }
                }
            }
        }
    }

    public override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)

        DebugLog.d("PlayerActivity.onPictureInPictureModeChanged($isInPictureInPictureMode)")

        // The event carries mStopped, so listeners can tell whether the activity was stopped when
        // picture-in-picture ended.
        if (!isInPictureInPictureMode)
            EventBus.getDefault().post(PlayerPipCloseEvent(mStopped))

        // The page is notified on both entering and leaving picture-in-picture.
        binding.webView.evaluateJavascript("(function() { classSystem.PipChange(); })()") {
            DebugLog.d("classSystem.PipChange()")
        }
    }

    public override fun onPause() {
        super.onPause()

        DebugLog.d("PlayerActivity.onPause()")
        // Mirrors the cast part of onResume; the !! holds because castDetection is set only after
        // mediaRouterCallback is assigned.
        if (castDetection) {
            router?.removeCallback(mediaRouterCallback!!)
            castContext?.sessionManager?.removeSessionManagerListener(
                    sessionManagerListener,
                    CastSession::class.java
            )
        }
    }

    private fun pausePlayer() {
        DebugLog.d("PlayerActivity.pausePlayer()")

        binding.webView.evaluateJavascript("(function() { classSystem.Pause(); })()") {
            DebugLog.d("classSystem.Pause()")
        }
    }

    /**
     * Pairs with onStop: on each start the page is unpaused and PlayerService bound again, and
     * onServiceConnected then hands it the video view.
     */
    override fun onStart() {
        super.onStart()

        mStopped = false
        try {
            binding.webView.evaluateJavascript("(function() { classSystem.Unpause(); })()") {
                DebugLog.d("classSystem.Unpause()")
            }
        } catch (e: Exception) {
            DebugLog.wtf("PlayerActivity.onResume() - classSystem.Unpause() failed")
        }
        bindService(Intent(this, PlayerService::class.java), this, BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()

        // Marks the activity stopped before pausing the page and unbinding, so error restarts and
        // picture-in-picture are suppressed from here on.
        mStopped = true

        pausePlayer()

        DebugLog.d("PlayerActivity.onStop()")

        unbindService(this)
    }

    override fun onDestroy() {
        DebugLog.d("PlayerActivity.onDestroy()")

        // mVolumeReceiver is registered only after a page finished loading; an
        // IllegalArgumentException for an unregistered receiver is logged and teardown continues.
        try {
            unregisterReceiver(mVolumeReceiver)
        } catch (e: IllegalArgumentException) {
            DebugLog.i("PlayerActivity.onDestroy() - " + e.message)
        }
        contentResolver.unregisterContentObserver(rotationObserver)
        systemInterface.unRegisterEventBus()

        super.onDestroy()
    }

    /**
     * super is not called. A back press finishes the activity only while no page is ready;
     * otherwise it is left to the page, which already got the key through dispatchKeyEvent.
     */
    override fun onBackPressed() {
        DebugLog.d("PlayerActivity.onBackPressed()")
        if (!onPageFinishedReady) {
            finish()
        }
    }

    /**
     * Each key event, down and up, goes to the page before normal dispatch. Example: pressing BACK
     * gives keyCode 4 and the call ControllerKey(4, 'keyappdown', ...) with the scan code as a
     * quoted string. Any action other than ACTION_UP is reported as keyappdown.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val key = event.keyCode.toString()
        val scanCode = event.scanCode.toString()

        DebugLog.d("PlayerActivity.dispatchKeyEvent(" + key + "," + scanCode + " - " + if (event.action == KeyEvent.ACTION_UP) "up" else "down")

        try {
            binding.webView.evaluateJavascript("(function() { classSystem.ControllerKey(" + key + ", '" + (if (event.action == KeyEvent.ACTION_UP) "keyappup" else "keyappdown") + "', '" + scanCode + "'); })()") {
            }
        } catch (e: Exception) {
            DebugLog.e("PlayerActivity.dispatchKeyEvent($event)")
        }

        // KEYCODE_VOLUME_MUTE is consumed here. KEYCODE_ESCAPE returns false without reaching the
        // default handling.
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) return true
        return if (event.keyCode == KeyEvent.KEYCODE_ESCAPE) false else super.dispatchKeyEvent(event)
    }

    /**
     * Pads the video view inside the display, letterboxing for "4:3" or "16:9" and cropping for
     * "zoom". An empty string resets to wrap-content with FIT and zero padding, and any other
     * string gives FILL with zero padding. Division is integer, so sizes truncate, and the method
     * always returns true.
     */
    fun setPlayerViewSize(dimension: String): Boolean {
        // Uses the whole display size, not the WebView size used by setPositionPlayerZ.
        val display = windowManager.defaultDisplay
        val outSize = Point()
        display.getSize(outSize)
        val sizeX = outSize.x
        val sizeY = outSize.y
        var paddingLeft = 0
        var paddingRight = 0
        var paddingTop = 0
        var paddingBottom = 0
        when (dimension) {
            "4:3" -> {
                // Fits 4:3 to the height, falling back to the width when too wide. On 1920x1080
                // the width is 1440, giving 240 px left and right. On 1080x1920, 2560 exceeds
                // 1080, so the height becomes 810 with 555 px top and bottom.
                var videoWidth = sizeY / 3 * 4
                var videoHeight = sizeY
                if (videoWidth > sizeX) {
                    videoHeight = sizeX / 4 * 3
                    videoWidth = sizeX
                }
                paddingTop = (sizeY - videoHeight) / 2
                paddingBottom = paddingTop
                paddingRight = (sizeX - videoWidth) / 2
                paddingLeft = paddingRight
            }
            "16:9" -> {
                // Fits to the width only. On 1920x1080 the height is 1080 and the top padding 0.
                // On 1080x1920, 1080/16 truncates to 67, giving height 603 and top padding 658. A
                // screen wider than 16:9 gives negative padding.
                val videoHeight = sizeX / 16 * 9
                paddingTop = (sizeY - videoHeight) / 2
                paddingBottom = paddingTop
                paddingRight = 0
                paddingLeft = 0
            }
            "zoom" -> {
                // Example on 1920x1080: 1080*21/16 is 1417 in integer math, and times 1.05 it is
                // 1487.85, which the next line truncates to 1487. paddingTop then starts at
                // (1080-1487)/2, truncated to -203.
                var videoHeight = sizeY * 21 / 16 * 1.05
                videoHeight = videoHeight.toInt().toDouble()
                // Continuing the example on 1920x1080: videoWidth is 2640 and paddingLeft and
                // paddingRight are -288. After the 12.5% shift, top is -388 and bottom is -17, so
                // zoom padding can come out negative.
                val videoWidth = videoHeight.toInt() / 9 * 16
                paddingTop = ((sizeY - videoHeight) / 2).toInt()
                // Removes a fifth of the horizontal overflow before halving it.
                paddingLeft = (sizeX - videoWidth - ((sizeX - videoWidth) * 0.2).toInt()) / 2
                paddingRight = paddingLeft
                paddingBottom = (paddingTop.toDouble() + videoHeight * 0.125).toInt()
                paddingTop = (paddingTop.toDouble() - videoHeight * 0.125).toInt()
            }
        }
        // The mode follows the string alone, so an unrecognised dimension still switches to FILL.
        if (dimension == "") {
            setPlayerViewLayout("")

            binding.videoView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        } else {
            setPlayerViewLayout("FILL")

            binding.videoView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        }
        binding.videoView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        return true
    }

    /**
     * width and height are the size of the video box inside the webView's size. Example: on a
     * 1000x600 webView, (100, 50, 400, 300) gives right padding 1000-400-100 = 500 and bottom
     * padding 600-300-50 = 250.
     */
    fun setPositionPlayerZ(paddingLeft: Int, paddingTop: Int, width: Int, height: Int, z: Int, resizeMode: Int): Boolean {
        // Sizes come from the WebView at call time; before layout its width and height are 0.
        val size = getSizePlayer()
        // Codes 1 to 4 pick FIT, ZOOM, FIXED_WIDTH and FIXED_HEIGHT; any other value, 0 included,
        // gives FILL.
        when (resizeMode) {
            1 -> binding.videoView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            2 -> binding.videoView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            3 -> binding.videoView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            4 -> binding.videoView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
            else -> binding.videoView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL

        }

        val rlp: RelativeLayout.LayoutParams

        // With z == 1 the video sits above the WebView at exactly the WebView's size; otherwise
        // the WebView covers it and the video fills the parent.
        if (z == 1) {
            binding.videoView.bringToFront()

            rlp = RelativeLayout.LayoutParams(size.x, size.y)
        } else {
            binding.webView.bringToFront()

            rlp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        }
        // RelativeLayout.TRUE turns the centering rule on.
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        binding.videoView.layoutParams = rlp
        binding.videoView.setPadding(paddingLeft, paddingTop, size.x - width - paddingLeft, size.y - height - paddingTop)

        return true
    }

    /**
     * The WebView's current laid-out size in pixels.
     */
    fun getSizePlayer(): Point {
        val width = binding.webView.width
        val height = binding.webView.height

        return Point(width, height)
    }

    /**
     * Only "FILL" fills the parent, and any other value wraps the content; both cases stay
     * centered with zero margins.
     */
    private fun setPlayerViewLayout(format: String) {
        if (format == "FILL") {
            val llp = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            )
            llp.setMargins(0, 0, 0, 0)
            llp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)

            binding.videoView.layoutParams = llp
        } else {
            val llp = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            llp.setMargins(0, 0, 0, 0)
            llp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)

            binding.videoView.layoutParams = llp
        }
    }

    /**
     * Arguments are in dp and are scaled by density; top gets +1.5 dp and height gets -1.5 dp.
     * Example at density 2: (10, 20, 300, 170) gives margins 20 and 43 and a size of 600x337.
     */
    fun setPlayerViewPosition(left: Int, top: Int, width: Int, height: Int) {
        // The 1.5 dp shift is applied before scaling, and each product truncates toward zero.
        val leftPx = (left * resources.displayMetrics.density).toInt()
        val topPx = ((top + 1.5) * resources.displayMetrics.density).toInt()
        val widthPx = (width * resources.displayMetrics.density).toInt()
        val heightPx = ((height - 1.5) * resources.displayMetrics.density).toInt()

        DebugLog.d("setPlayerViewPosition $leftPx,$topPx,$widthPx,$heightPx")

        // A pixel sum of zero or less, as with all zeros, means hide: the WebView comes to the
        // front and the video returns to full size behind it.
        if (leftPx + topPx + widthPx + heightPx > 0) {
            binding.videoView.bringToFront()

            val rlp = RelativeLayout.LayoutParams(
                    widthPx,
                    heightPx
            )
            rlp.setMargins(leftPx, topPx, 0, 0)
            binding.videoView.layoutParams = rlp
        } else {
            binding.webView.bringToFront()

            val rlp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            rlp.setMargins(0, 0, 0, 0)
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
            binding.videoView.layoutParams = rlp
        }
        DebugLog.d("setPlayerViewPosition ok")
    }

    /**
     * Does nothing once the activity is finishing or destroyed. A null script makes the !! throw,
     * which the catch logs like any other failure, so the caller sees no error and the callback
     * never runs.
     */
    fun evaluateJavascript(script: String?, resultCallback: ValueCallback<String>?) {
        if (!isFinishing && !isDestroyed) {
			try {
                binding.webView.evaluateJavascript(script!!, resultCallback)
			} catch (e: Exception) {
				DebugLog.d("PlayerActivity.evaluateJavascript - not ready")
			}
		}
	}

    /**
     * Sets up cast discovery only when Play Services reports SUCCESS. Otherwise, or if any step
     * throws, castDetection stays false and onResume and onPause skip cast work. The route
     * callbacks ask the page to re-detect through webInterface.ReDetect when route availability
     * changes.
     */
    fun prepareCast(webInterface: WebAppInterfaceCast) {
        DebugLog.d("PlayerActivity.prepareCast()")

        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS) {
                CastButtonFactory.setUpMediaRouteButton(applicationContext, binding.mediaRouteButton)

                router = MediaRouter.getInstance(applicationContext)

                mediaRouteSelector = MediaRouteSelector.Builder()
                        .addControlCategory(
                                CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                        )
                        .build()

                // Captured by the callbacks as shared mutable state: the last known route count,
                // used by onRouteChanged to notice a shrinking route list.
                var actualRoutesCount = router!!.routes.size

                mediaRouterCallback = object : MediaRouter.Callback() {
                    override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
                        // AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE leaves out the device's own
                        // route, so only a real cast target triggers ReDetect, and only while not
                        // connected.
                        if (router.isRouteAvailable(mediaRouteSelector!!, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE)) {
                            if (!remoteConnected) webInterface.ReDetect()
                        }

                        actualRoutesCount = router.routes.size

                        super.onRouteAdded(router, route)
                    }

                    override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
                        // Fires only while disconnected, once the route list shrank below the
                        // stored count and a matching route still exists. Example: with a stored
                        // count of 3, a change seen with 2 routes triggers ReDetect and stores 2.
                        if (!remoteConnected && router.routes.size < actualRoutesCount && router.isRouteAvailable(mediaRouteSelector!!, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE)) {
                            actualRoutesCount = router.routes.size
                            webInterface.ReDetect()
                        }

                        super.onRouteChanged(router, route)
                    }

                    override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
                        // Here ReDetect runs when no matching route remains, whether or not
                        // remoteConnected is set.
                        if (!router.isRouteAvailable(mediaRouteSelector!!, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE)) {
                            webInterface.ReDetect()
                        }

                        actualRoutesCount = router.routes.size

                        super.onRouteRemoved(router, route)
                    }
                }

                router!!.addCallback(
                        mediaRouteSelector!!,
                        mediaRouterCallback!!,
                        MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
                )

                castContext?.sessionManager?.addSessionManagerListener(
                        sessionManagerListener,
                        CastSession::class.java
                )

                // Tells the cast interface that setup finished; smartCastInterface was assigned in
                // onCreate.
                smartCastInterface!!.setInitialized(true)

                // Set last, so a throw anywhere above leaves cast handling off in onResume and
                // onPause.
                castDetection = true
            } else {
                DebugLog.w("PlayerActivity.prepareCast() - failed, because PlayServices is missing")
            }
        } catch (e: Exception) {
            DebugLog.e("PlayerActivity.prepareCast() failed", e)
        }
    }

    companion object
}
