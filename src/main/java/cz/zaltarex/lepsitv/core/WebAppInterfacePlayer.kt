/*
 * Exposes a JavaScript bridge for the WebView page in PlayerActivity. It forwards the page's
 * playback and layout commands to a bound PlayerService and reports player state back by running
 * classPlayer handlers in the page. Construction binds the service, and onServiceConnected
 * registers this object for state callbacks; destroying the activity reverses both. Until the
 * connection arrives, mPlayerService is null and commands that need it do nothing. Getters called
 * from the bridge thread post the player read to the UI thread and wait on a latch with a timeout,
 * returning a cached or initial value if the read has not finished.
 */
package cz.zaltarex.lepsitv.core

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import com.squareup.moshi.Moshi
import cz.alrino.android.fw.DebugLog
import cz.zaltarex.lepsitv.PlayerActivity
import cz.zaltarex.lepsitv.helpers.UriAdapter
import cz.zaltarex.lepsitv.model.RadioData
import cz.zaltarex.lepsitv.model.Station
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class WebAppInterfacePlayer(private val mPlayerActivity: PlayerActivity) : ServiceConnection,  PlayerService.PlayerStateCallback{

    /**
     * These fields live in the companion, so every instance shares them. They hold the last
     * duration and position read, which the getters return again when their wait times out.
     */
    companion object {
        private var mDuration = 0F //in seconds
        private var mCurrentTime = 0F //in seconds
    }
    private val mContext: Context = mPlayerActivity.applicationContext
    private var mPlayerService: PlayerService? = null
    /**
     * Set by SetDRMLicenceUrl and copied into the default Station built by the next Load call.
     */
    private var drmLicenceUrl: String? = null
    /**
     * Written in onStateChanged and read by IsPlaying directly, without a hop to the UI thread.
     */
    private var isPlaying = false

    init {
        // Bind to PlayerService; released when the activity is destroyed
        Intent(mContext, PlayerService::class.java).also {
            // BIND_AUTO_CREATE creates the service if needed; the binder arrives later and
            // asynchronously through onServiceConnected.
            mContext.bindService(it, this, Context.BIND_AUTO_CREATE)
        }
        mPlayerActivity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // Unregistering before unbinding means this object stops receiving player
                // callbacks that would run JavaScript in the destroyed activity.
                mPlayerService?.unregisterPlayerStateCallback(this@WebAppInterfacePlayer)
                mContext.unbindService(this@WebAppInterfacePlayer)
            }
        })
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        // The cast only succeeds for the in-process LocalBinder; any other binder type throws
        // ClassCastException.
        val binder = service as PlayerService.LocalBinder
        mPlayerService = binder.service
        mPlayerService?.registerPlayerStateCallback(this)
    }

    override fun onServiceDisconnected(name: ComponentName) {
    }

    override fun onRequestedStateChanged(playWhenReady: Boolean, isLoading: Boolean, state: Int) {
        DebugLog.d("WebAppInterfacePlayer.onRequestedStateChanged($playWhenReady,$isLoading,$state)")
        // The arguments are interpolated as JavaScript literals, for example
        // classPlayer.onStateChange(true,false,3).
        mPlayerActivity.evaluateJavascript("classPlayer.onStateChange($playWhenReady,$isLoading,$state)", null)
    }

    override fun onStateChanged(playWhenReady: Boolean, playbackState: Int) {
        DebugLog.d("WebAppInterfacePlayer.onStateChanged($playWhenReady,$playbackState)")
        // STATE_IDLE..STATE_ENDED spans all four Media3 playback states, so the flag ends up equal
        // to playWhenReady whenever a valid state is reported.
        isPlaying = (playWhenReady && playbackState in Player.STATE_IDLE..Player.STATE_ENDED)
        // The leading classPlayer.OnStateChanged && check skips the call when the page defines no
        // such handler, so no script error is raised.
        mPlayerActivity.evaluateJavascript("classPlayer.OnStateChanged && classPlayer.OnStateChanged($playWhenReady,$playbackState);",null)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        DebugLog.d("WebAppInterfacePlayer.onIsPlayingChanged($isPlaying)")
        mPlayerActivity.evaluateJavascript("classPlayer.OnIsPlayingChanged && classPlayer.OnIsPlayingChanged($isPlaying);",null)
    }

    @JavascriptInterface
    fun Is() = true

    /**
     * Set DRM Licence Url
     */
    @JavascriptInterface
    fun SetDRMLicenceUrl(url: String?) {
        drmLicenceUrl = url
    }

    /**
     * Starts playing the given url from the given seek position and starts playback if needed
     *
     * @param url (String) - url to the video
     * @param percentage (Float) - starting seek position in percentage
     * @param isPauseLoad (Boolean) - if true, the media is loaded without starting playback
     */
    @JavascriptInterface
    fun Load(url: String, percentage: Float, isPauseLoad: Boolean) {
        DebugLog.d("WebAppInterfacePlayer.Load($url,$percentage,$isPauseLoad,$drmLicenceUrl)")
        // Bridge methods run on a WebView background thread, but evaluateJavascript must run on
        // the UI thread.
        mPlayerActivity.runOnUiThread {
            mPlayerActivity.evaluateJavascript("classPlayer.isRadio") { isRadio ->
                val isRadioItem = isRadio.toBoolean()
                mPlayerActivity.evaluateJavascript("classSystem.GetRadioData()"){ data ->
                    try {
                        DebugLog.d("WebAppInterfacePlayer - classSystem.GetRadioData: $data, isRadio: $isRadio")
                        // The default station built from the URL and the current DRM URL is kept
                        // for non-radio items. For radio items it is replaced by the parsed
                        // current station, if there is one.
                        var station: Station = Station(url, drmLicenceUrl)
                        Intent(mPlayerActivity, PlayerService::class.java).also {
                            it.setAction(PlayerService.ACTION_PLAY)
                            it.putExtra("SEEK_PERCENT", percentage)
                            // Inverts isPauseLoad: a pause-load sends false, which loads the media
                            // without starting playback.
                            it.putExtra("EXTRA_PLAY_WHEN_READY",!isPauseLoad) //set true -> start-play right
                            it.putExtra("EXTRA_PLAY_ON_BACKGROUND",isRadioItem)
                            // When the item is not a radio, or parsing fails, no STATIONS_LIST
                            // extra is added and the intent carries only the default station.
                            if (isRadioItem && data != null) {
                                // GetRadioData -> initialize station list
                                parseRadioData(data)?.also { radioData ->
                                    radioData.getCurrentStation()?.also { currentStation ->
                                        station = currentStation;
                                        DebugLog.d("GetRadioData - Radio name: ${station.stationName}, interval: ${station.infoCheckInterval}, url:${station.stationInfoUrl}")
                                    }
                                    it.putParcelableArrayListExtra("STATIONS_LIST",radioData.getStationsList())
                                }
                            }
                            it.putExtra("STATION",  station)
                            // A failure of startService, such as IllegalStateException when a
                            // background start is refused, is caught and dropped without logging.
                            runCatching {
                                mPlayerActivity.startService(it)
                            }
                        }

                    } catch (ex: Exception) {
                        DebugLog.wtf("WebAppInterfacePlayer.Load() - classSystem.GetRadioData() - JSON parse failed",ex)
                    }
                }
            }
        }

    }

    /**
     * A new Moshi instance is built on each call, with UriAdapter for Uri-typed fields. Malformed
     * JSON or any other throwable is logged and gives null, and a JSON null literal also yields
     * null from fromJson.
     */
    private fun parseRadioData(data: String) : RadioData?{
        try {
            return Moshi.Builder()
                    .add(UriAdapter())
                    .build()
                    .adapter(RadioData::class.java)
                    .fromJson(data)
        } catch (t : Throwable) {
            DebugLog.wtf("WebAppInterfacePlayer.parseRadioData() failed",t)
        }
        return null
    }
    /**
     * Stops the player
     */
    @JavascriptInterface
    fun Stop() {
        DebugLog.d("WebAppInterfacePlayer.Stop()")
        mPlayerActivity.runOnUiThread {
            // Calls through mPlayerService use ?. so they are silently skipped until the service
            // is connected.
            mPlayerService?.stop()
        }
    }

    /**
     * Start playing media
     */
    @JavascriptInterface
    fun Play() {
        DebugLog.d("WebAppInterfacePlayer.Play()")
        mPlayerActivity.runOnUiThread {
            mPlayerService?.play()
        }
    }

    /**
     * Pauses the player
     */
    @JavascriptInterface
    fun Pause() {
        DebugLog.d("WebAppInterfacePlayer.Pause()")
        mPlayerActivity.runOnUiThread {
            mPlayerService?.pause()
        }
    }

    /**
     * Seeks media to given percentage
     *
     * @param percentage (Float) - seek position
     */
    @JavascriptInterface
    fun SeekPercentage(percentage: Float) {
        DebugLog.d("WebAppInterfacePlayer.SeekPercentage($percentage)")
        // Negative percentages are dropped before anything is posted to the UI thread.
        if (percentage >= 0) {
            mPlayerActivity.runOnUiThread {
                mPlayerService?.seekToPercentage(percentage)
            }
        }
    }

    /**
     * Mute request - only logged
     */
    @JavascriptInterface
    fun Mute() {
        // Mute and UnMute only log; the player volume is not changed.
        DebugLog.d("WebAppInterfacePlayer.Mute()")
    }

    /**
     * Returns player volume level - always 100
     */
    @JavascriptInterface
    fun GetVolume() = 100

    /**
     * Shows the requested volume as a toast
     */
    @JavascriptInterface
    fun SetVolume(value: Int) {
        Toast.makeText(mContext, "volume $value", Toast.LENGTH_SHORT).show()
    }

    /**
     * Unmute request - only logged
     */
    @JavascriptInterface
    fun UnMute() {
        DebugLog.d("WebAppInterfacePlayer.UnMute()")
    }

    /**
     * Returns duration time in whole seconds as float point value
     */
    @JavascriptInterface
    @Throws(InterruptedException::class)
    fun GetDuration(): Float {
        // The latch lets the bridge thread wait until the UI-thread read finishes. countDown is in
        // finally, so an exception still releases the wait early.
        val startTime = System.currentTimeMillis()
        val latch = CountDownLatch(1)
        mPlayerActivity.runOnUiThread {
            try {
                // Long division truncates before the conversion to float: 90500 ms gives 90, so
                // the result is 90.0. With no service bound the result is 0.0.
                mDuration = ((mPlayerService?.player?.duration ?: 0L) / 1000).toFloat()
            } catch (t: Exception) {
                DebugLog.wtf("WebAppInterfacePlayer.GetDuration() failed", t)
            } finally {
                latch.countDown()
            }
        }
        // The await result is ignored. On timeout this returns the previous mDuration, which may
        // come from earlier media or from another instance.
        latch.await(100, TimeUnit.MILLISECONDS) //wait for result max 100 ms
        DebugLog.v("WebAppInterfacePlayer.GetDuration() $mDuration / time: ${System.currentTimeMillis() - startTime}")
        return mDuration //returns last duration
    }

    /**
     * Returns current position time as float point value
     */
    @JavascriptInterface
    @Throws(InterruptedException::class)
    fun GetCurrentTime(): Float {
        val startTime = System.currentTimeMillis()
        val latch = CountDownLatch(1)
        mPlayerActivity.runOnUiThread {
            try {
                // Float division keeps the fraction: 90500 ms gives 90.5.
                mCurrentTime = (mPlayerService?.player?.currentPosition ?: 0L) / 1000F
            } catch (t: Exception) {
                DebugLog.wtf("WebAppInterfacePlayer.GetCurrentTime() failed", t)
            } finally {
                latch.countDown()
            }
        }
        latch.await(100, TimeUnit.MILLISECONDS) //wait for result max 100 ms
        DebugLog.v("WebAppInterfacePlayer.GetCurrentTime():" + mCurrentTime + " / time: " + (System.currentTimeMillis() - startTime))
        return mCurrentTime //returns last position
    }

    /**
     * Returns current buffered media length
     */
    @JavascriptInterface
    @Throws(InterruptedException::class)
    fun BufferLength(): Float {
        // A one-element array lets the UI-thread lambda write the result. It stays at -1 if the
        // read throws or does not finish within the wait.
        val bufferLength = floatArrayOf(-1F) //initial buffer length is -1
        val latch = CountDownLatch(1)
        mPlayerActivity.runOnUiThread {
            try {
                val player = mPlayerService?.player
                // Both positions are in ms and divided as longs: buffered 12800 with current 4300
                // gives 8500 / 1000 = 8, so the result is 8.0. With no service bound the result is
                // 0.0.
                bufferLength[0] = (((player?.bufferedPosition ?: 0L) - (player?.currentPosition ?: 0L)) / 1000).toFloat()
                DebugLog.v("WebAppInterfacePlayer.BufferLength(): " + bufferLength[0])
            } catch (t: Exception) {
                DebugLog.wtf("WebAppInterfacePlayer.BufferLength() failed", t)
            } finally {
                latch.countDown()
            }
        }
        // This getter waits up to one second, longer than the 100 ms used by the duration and
        // position getters.
        latch.await(1, TimeUnit.SECONDS)
        return bufferLength[0]
    }

    /**
     * Sets new player position
     */
    @JavascriptInterface
    fun SetPositionPlayer(left: Int, top: Int, width: Int, height: Int): Boolean {
        // Returns true at once, before the posted layout change has been applied.
        mPlayerActivity.runOnUiThread { mPlayerActivity.setPlayerViewPosition(left, top, width, height) }
        return true
    }

    /**
     * Sets new player size
     */
    @JavascriptInterface
    fun Size(size: String?): Boolean {
        mPlayerActivity.runOnUiThread { mPlayerActivity.setPlayerViewSize(size!!) }
        return true
    }

    /**
     * Sets player position & size
     */
    @JavascriptInterface
    fun SetPositionPlayerZ(left: Int, top: Int, width: Int, height: Int, z: Int, resizeMode: Int): Boolean {
        mPlayerActivity.runOnUiThread { mPlayerActivity.setPositionPlayerZ(left, top, width, height, z, resizeMode) }
        return true
    }

    /**
     * Returns desired player size
     */
    @JavascriptInterface
    fun GetSizePlayerWidth(): Int {
        // Read directly on the bridge thread; nothing is posted to the UI thread.
        return mPlayerActivity.getSizePlayer().x
    }

    /**
     * Returns desired player size
     */
    @JavascriptInterface
    fun GetSizePlayerHeight(): Int {
        return mPlayerActivity.getSizePlayer().y
    }

    /**
     * Returns player countdown
     */
    @JavascriptInterface
    fun getPlayerCountDown(): Long {
        // Returns 0 while no service is bound.
        return mPlayerService?.playerCountDown ?:0
    }

    /**
     * Sets player countdown
     */
    @JavascriptInterface
    fun setPlayerCountDown(value: Int) {
        mPlayerService?.playerCountDown = value.toLong()
    }

    /**
     * Returns current playing station.id (or -1)
     */
    @JavascriptInterface
    fun getCurrentStationId(): Int  {
        // Returns -1 when the service is not bound or has no current station.
        mPlayerService?.currentStation?.also {
            return it.stationId
        }
        return -1
    }

    @JavascriptInterface
    @Throws(InterruptedException::class)
    fun IsPlaying (): Boolean {
        // False until the first onStateChanged callback arrives.
        DebugLog.v("WebAppInterfacePlayer.isPlaying(): "+isPlaying)
        return isPlaying
    }

    @JavascriptInterface
    fun OnStateChanged(playWhenReady: Boolean, playbackState: Int) {
    }

    @JavascriptInterface
    fun OnIsPlayingChanged(isPlaying: Boolean) {
    }

}
