/*
 * Connects a web page shown in the player activity to a Google Cast session. The page calls the
 * @JavascriptInterface methods on the WebView's bridge thread. Each method posts its Cast, router
 * or web view work to the activity's UI thread. Results go back to the page as JavaScript that
 * sets classPlayer_googlecast.state or calls a classSystem function. Playing, CurrentTime,
 * Duration, GetVolume, IsMuted and GetSessionId make the calling thread wait on a CountDownLatch
 * until the UI-thread block has filled in their result. Load registers a status callback that uses
 * lastPlayerStatus to turn receiver idle reasons into END or ERROR.
 */
package cz.zaltarex.lepsitv.core

import android.content.Context
import android.webkit.JavascriptInterface
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.TextTrackStyle
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.cast.framework.media.RemoteMediaClient.MediaChannelResult
import com.google.android.gms.common.api.ResultCallback
import cz.alrino.android.fw.DebugLog
import cz.zaltarex.lepsitv.PlayerActivity
import java.util.concurrent.CountDownLatch

/**
 * WebApp interface for CAST. Communication can be packed to one method only but for code structure approach used separated methods.
 * Methods are marked as @JavascriptInterface - so only this methods allowed to be executed from web page
 */
class WebAppInterfaceCast(private val mPlayerActivity: PlayerActivity) {
    /**
     * Application context stored in init and used only by TextTrackStyle.fromSystemSettings when
     * Load styles its subtitles.
     */
    private val mContext: Context
    /**
     * Written only by ReDetect on the UI thread and read by IsCast on the bridge thread; it holds
     * the result of the most recent route check.
     */
    private var isCast = false // flag if chromecast media route is available
    /**
     * Set by ConnectSuccessful, cleared by Disconnect and setDisconnected; while true, Connect and
     * ReDetect do nothing.
     */
    private var isConnect = false // flag if chromecast is connected
    /**
     * Changed only through setInitialized; while false, ReDetect only logs an error and never
     * probes for routes.
     */
    private var initialized = false // flag if class was initialized (not yet)

    // Callback for onStatusUpdated method - see below
    private var callback: RemoteMediaClient.Callback? = null

    /**
     * Sends one of the player states to the page on the UI thread. The state is placed inside a
     * single-quoted JavaScript literal, and every caller here passes a fixed word (LOAD, READY,
     * END, ERROR, IDLE) that contains no quote.
     */
    private fun SetState(state: String) {
        mPlayerActivity.runOnUiThread {
            mPlayerActivity.evaluateJavascript("(function() { classPlayer_googlecast.state = '$state'; })()") { DebugLog.d("classPlayer_googlecast.state = $state") }
        }
    }

    /**
     * method Load - this is method only one remote communication between WebApp and Chromecast app.
     * Using web interface to prepare media info (MediaInfo) and send to Chromecast app.
     * The player status reported by the chromecast app is watched to tell the web page when the video ends or fails.
     *
     * @param stream stream url
     * @param time start time (percents of duration)
     * @param paused load paused (no autoplay)
     * @param contentType content type string - one of below ...
     * @param metadata media fields as KEY=value
     */
    @JavascriptInterface
    fun Load(stream: String, time: Int, paused: Boolean, contentType: String?, metadata: Array<String>, subtitle: String, subtitleSize: String) {
        // Catches failures while the media description is built on the bridge thread, such as a
        // matching metadata key with no '=' making parts[1] out of range; these are logged and the
        // page gets ERROR.
        runCatching {
            DebugLog.d("WebAppInterfaceCast.Load(stream)")
            // LOAD is pushed at once, although the receiver load is only queued later on the UI
            // thread.
            SetState("LOAD")

            // Maps the page's string to a Cast metadata type. Null and unknown strings, for
            // example "MOVIE" without the prefix, fall back to MEDIA_TYPE_MUSIC_TRACK.
            val mediaType = when (contentType) { // StringValue only, no type Integer in android
                "MEDIA_TYPE_GENERIC" -> MediaMetadata.MEDIA_TYPE_GENERIC
                "MEDIA_TYPE_MOVIE" -> MediaMetadata.MEDIA_TYPE_MOVIE
                "MEDIA_TYPE_TV_SHOW" -> MediaMetadata.MEDIA_TYPE_TV_SHOW
                "MEDIA_TYPE_MUSIC_TRACK" -> MediaMetadata.MEDIA_TYPE_MUSIC_TRACK
                "MEDIA_TYPE_PHOTO" -> MediaMetadata.MEDIA_TYPE_PHOTO
                "MEDIA_TYPE_AUDIOBOOK_CHAPTER" -> MediaMetadata.MEDIA_TYPE_AUDIOBOOK_CHAPTER
                else -> MediaMetadata.MEDIA_TYPE_MUSIC_TRACK
            }
            val movieMetadata = MediaMetadata(mediaType)

            // media info / metadata
            metadata.forEach{
                // Splits on every '=', so "KEY_TITLE=a=b" gives three parts and only "a" is
                // stored. Keys that match no branch are ignored without any error.
                val parts = it.split("=")
                when(parts[0]) {
                    "KEY_CREATION_DATE" -> movieMetadata.putString( MediaMetadata.KEY_CREATION_DATE, parts[1] )
                    "KEY_TITLE" -> movieMetadata.putString( MediaMetadata.KEY_TITLE, parts[1] )
                    "KEY_ARTIST" -> movieMetadata.putString( MediaMetadata.KEY_ARTIST, parts[1] )
                    "KEY_ALBUM_ARTIST" -> movieMetadata.putString( MediaMetadata.KEY_ALBUM_ARTIST, parts[1] )
                    "KEY_ALBUM_TITLE" -> movieMetadata.putString( MediaMetadata.KEY_ALBUM_TITLE, parts[1] )
                    "KEY_BROADCAST_DATE" -> movieMetadata.putString( MediaMetadata.KEY_BROADCAST_DATE, parts[1] )
                    "KEY_COMPOSER" -> movieMetadata.putString( MediaMetadata.KEY_COMPOSER, parts[1] )
                    "KEY_SERIES_TITLE" -> movieMetadata.putString( MediaMetadata.KEY_SERIES_TITLE, parts[1] )
                    "KEY_STUDIO" -> movieMetadata.putString( MediaMetadata.KEY_STUDIO, parts[1] )
                    "KEY_WIDTH" -> movieMetadata.putString( MediaMetadata.KEY_WIDTH, parts[1] )
                    "KEY_HEIGHT" -> movieMetadata.putString( MediaMetadata.KEY_HEIGHT, parts[1] )
                    "KEY_SEASON_NUMBER" -> movieMetadata.putString( MediaMetadata.KEY_SEASON_NUMBER, parts[1] )
                    "KEY_EPISODE_NUMBER" -> movieMetadata.putString( MediaMetadata.KEY_EPISODE_NUMBER, parts[1] )
                    "KEY_SECTION_DURATION" -> movieMetadata.putString( MediaMetadata.KEY_SECTION_DURATION, parts[1] )
                    "KEY_SECTION_START_TIME_IN_CONTAINER" -> movieMetadata.putString( MediaMetadata.KEY_SECTION_START_TIME_IN_CONTAINER, parts[1] )
                    "KEY_SECTION_START_TIME_IN_MEDIA" -> movieMetadata.putString( MediaMetadata.KEY_SECTION_START_TIME_IN_MEDIA, parts[1] )
                    "KEY_DISC_NUMBER" -> movieMetadata.putString( MediaMetadata.KEY_DISC_NUMBER, parts[1] )
                    "KEY_TRACK_NUMBER" -> movieMetadata.putString( MediaMetadata.KEY_TRACK_NUMBER, parts[1] )
                    "KEY_LOCATION_LATITUDE" -> movieMetadata.putString( MediaMetadata.KEY_LOCATION_LATITUDE, parts[1] )
                    "KEY_LOCATION_LONGITUDE" -> movieMetadata.putString( MediaMetadata.KEY_LOCATION_LONGITUDE, parts[1] )
                    "KEY_LOCATION_NAME" -> movieMetadata.putString( MediaMetadata.KEY_LOCATION_NAME, parts[1] )
                    "KEY_SUBTITLE" -> movieMetadata.putString( MediaMetadata.KEY_SUBTITLE, parts[1] )
                    "KEY_RELEASE_DATE" -> movieMetadata.putString( MediaMetadata.KEY_RELEASE_DATE, parts[1] )
                    "KEY_BOOK_TITLE" -> movieMetadata.putString( MediaMetadata.KEY_BOOK_TITLE, parts[1] )
                    "KEY_CHAPTER_TITLE" -> movieMetadata.putString( MediaMetadata.KEY_CHAPTER_TITLE, parts[1] )
                    "KEY_CHAPTER_NUMBER" -> movieMetadata.putString( MediaMetadata.KEY_CHAPTER_NUMBER, parts[1] )
                    "KEY_SECTION_START_ABSOLUTE_TIME" -> movieMetadata.putString( MediaMetadata.KEY_SECTION_START_ABSOLUTE_TIME, parts[1] )
                    "KEY_QUEUE_ITEM_ID" -> movieMetadata.putString( MediaMetadata.KEY_QUEUE_ITEM_ID, parts[1] )
                }
            }
            // Stays empty when the page passes no subtitle URL; the empty list is still given to
            // the MediaInfo builder.
            val mediaTracks = ArrayList<MediaTrack>()
            if(subtitle.length > 0)
            {
                // A WebVTT subtitle track whose content id is the URL exactly as the page sent it,
                // with an empty language.
                val subtitleTrack: MediaTrack = MediaTrack.Builder(
                    1, MediaTrack.TYPE_TEXT)
                    .setName("Subtitle")
                    .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                    .setContentId(subtitle)
                    .setContentType("text/vtt")
                    .setLanguage("")
                    .build();
                mediaTracks.add(subtitleTrack);
            }

            var movieInfo = MediaInfo.Builder(stream)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(movieMetadata)
                .setContentType("video/*")
                .setMediaTracks(mediaTracks)
                .build()

            // The rest of the load runs later on the UI thread, so the page's call returns before
            // the receiver is asked to load anything.
            mPlayerActivity.runOnUiThread {
                runCatching {
                    // If the activity has no session at this point, nothing is loaded and the page
                    // stays in LOAD.
                    val castSession = mPlayerActivity.castSession

                    if (null != castSession) {
                        // For a positive start percent, the load is followed by a one-shot
                        // callback that calls SeekTo once the receiver plays or pauses. Example:
                        // time 50 on a 600000 ms stream seeks to 300000 ms.
                        if (time > 0) {
                            //load & seek to
                            castSession.remoteMediaClient?.load(
                                movieInfo, MediaLoadOptions.Builder()
                                    .setPlayPosition(((movieInfo.streamDuration / 100) * time)).setAutoplay(!paused).build()
                            )

                            //wait till successfull load
                            castSession.remoteMediaClient?.registerCallback(object : RemoteMediaClient.Callback() {
                                // Removes itself after the first PLAYING or PAUSED update, so
                                // later pauses by the user do not seek again. SeekTo also pushes
                                // READY.
                                override fun onStatusUpdated() {
                                    super.onStatusUpdated()
                                    // Null while the receiver has no media status, which matches
                                    // neither state, so the callback keeps waiting.
                                    val status = castSession.remoteMediaClient?.mediaStatus?.playerState
                                    if (status == MediaStatus.PLAYER_STATE_PLAYING || status == MediaStatus.PLAYER_STATE_PAUSED) {
                                        SeekTo(time.toFloat())
                                        castSession.remoteMediaClient!!.unregisterCallback(this)
                                    }
                                }
                            })
                        } else {
                            //load & play
                            SetState("READY")
                            // READY is pushed before the load request is sent, not after the
                            // receiver confirms it.
                            castSession.remoteMediaClient?.load(
                                movieInfo, MediaLoadOptions.Builder()
                                    .setPlayPosition(0)
                                    .setAutoplay(!paused)
                                    .build()
                            )
                        }

                        //when video is finished
                        callback?.let{ castSession.remoteMediaClient?.unregisterCallback(it) }
                        // Replaces the watcher from the previous Load after the old one is
                        // unregistered, so only one such callback is active. lastPlayerStatus is
                        // not reset here and carries over from earlier media.
                        callback = object : RemoteMediaClient.Callback() {
                            override fun onStatusUpdated() {
                                // An exception here, such as a null mediaStatus reached through
                                // !!, is logged. lastPlayerStatus is then not updated for that
                                // event, because the assignment comes at the end.
                                runCatching {
                                    super.onStatusUpdated()
                                    // Tracks are only switched on when subtitles were given, on
                                    // the update where the player turns to buffering right after
                                    // loading. Track id 1 here must match the id given to the
                                    // text track in the MediaTrack builder above.
                                    if (subtitle.length > 0 && MediaStatus.PLAYER_STATE_LOADING == lastPlayerStatus && castSession.remoteMediaClient!!.mediaStatus!!.playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                                        // The result callback only logs a failed activation;
                                        // nothing is reported to the page.
                                        castSession.remoteMediaClient!!.setActiveMediaTracks(longArrayOf(1)).setResultCallback(object : ResultCallback<MediaChannelResult> {
                                            override fun onResult(mediaChannelResult: MediaChannelResult) {
                                                runCatching {
                                                    if (!mediaChannelResult.status.isSuccess) {
                                                        DebugLog.e("Failed with status code:" + mediaChannelResult.status.statusCode + "/" + mediaChannelResult.status.statusMessage)
                                                    }
                                                }.exceptionOrNull()?.let { DebugLog.wtf("WebAppInterfaceCast.onStatusUpdated().ResultCallback failed", it) }
                                            }
                                        })

                                        // Starts from the device's caption settings, then
                                        // overrides them. In the #AARRGGBB strings the alpha byte
                                        // FF makes the text fully opaque and 00 makes the
                                        // background fully transparent.
                                        val style: TextTrackStyle = TextTrackStyle.fromSystemSettings(mContext)
                                        style.setForegroundColor(android.graphics.Color.parseColor("#FFEEEE00"))
                                        style.setBackgroundColor(android.graphics.Color.parseColor("#00FFFFFF"))
                                        style.setFontFamily("'Source Sans Pro', arial")
                                        style.setFontStyle(TextTrackStyle.FONT_STYLE_BOLD)
                                        // "small" and any unknown or empty size both give scale
                                        // 1.0; "big" gives 1.2.
                                        when (subtitleSize) {
                                            "small" -> style.setFontScale(1.0f)
                                            "medium" -> style.setFontScale(1.1f)
                                            "big" -> style.setFontScale(1.2f)
                                            else ->style.setFontScale(1.0f)
                                        }

                                        // As with the track activation, a failed style request is
                                        // only logged.
                                        castSession.remoteMediaClient!!.setTextTrackStyle(style).setResultCallback(object : ResultCallback<MediaChannelResult> {
                                            override fun onResult(result: MediaChannelResult) {
                                                if (!result.status.isSuccess) {
                                                    DebugLog.e("Failed with status code:" + result.status.statusCode + "/" + result.status.statusMessage)
                                                }
                                            }
                                        })
                                    }

                                    // Idle reasons are checked only when the player state differs
                                    // from the last one seen. Example: the first IDLE with
                                    // FINISHED after PLAYING pushes END, and repeated IDLE updates
                                    // push nothing more.
                                    if(!(castSession.remoteMediaClient?.mediaStatus?.playerState == lastPlayerStatus)) {
                                        // Player state changed since the last update
                                        val idle = castSession.remoteMediaClient?.mediaStatus?.idleReason
                                        // Other idle reasons, such as cancelled or interrupted,
                                        // send nothing to the page.
                                        if (idle == MediaStatus.IDLE_REASON_FINISHED) {
                                            SetState("END")
                                        } else if (idle == MediaStatus.IDLE_REASON_ERROR) {
                                            SetState("ERROR")
                                        }
                                    }

                                    // Falls back to -10, the same sentinel as the initial value,
                                    // when the status is missing, so the next real state counts as
                                    // a change.
                                    lastPlayerStatus = castSession.remoteMediaClient?.mediaStatus?.playerState ?:- 10
                                }.exceptionOrNull()?.let {
                                    DebugLog.wtf("WebAppInterfaceCast.onStatusUpdated() failed", it)
                                }
                            }
                        }
                        // Registered after the load request, so it sees status updates for the new
                        // media from then on.
                        castSession.remoteMediaClient?.registerCallback(callback!!)
                    }
                }.exceptionOrNull()?.let {
                    // Failures on the UI thread are logged and reported to the page as ERROR.
                    DebugLog.wtf("WebAppInterfaceCast.Load() failed", it)
                    SetState("ERROR")
                }
            }

        }.exceptionOrNull()?.let {
            // Reached only for failures while the media info was being built, before anything was
            // posted to the UI thread.
            DebugLog.e("WebAppInterfaceCast.Load() failed:" + it.message, it )
            SetState("ERROR")
        }
    }

    /**
     * The last player state seen by Load's status callback; -10 until the first update. It is
     * compared with each new state to detect changes.
     */
    var lastPlayerStatus: Int = -10

    /**
     * Prepares the CAST feature in the player activity.
     */
    @JavascriptInterface
    fun InitializeCastPlayer() {
        DebugLog.d("InitializeCastPlayer")
        // Passes this bridge to the activity on the UI thread. ReDetect still needs
        // setInitialized(true) before it will probe routes.
        mPlayerActivity.runOnUiThread { mPlayerActivity.prepareCast(this@WebAppInterfaceCast) }
    }

    /**
     * The only writer of the initialized flag, called from outside this class.
     */
    fun setInitialized(initialized: Boolean) {
        this.initialized = initialized
    }

    /**
     * Check if google media route is available. This route determine if chromecast device is in same network and available.
     * When it is, the web page is notified.
     */
    @JavascriptInterface
    fun ReDetect() {
        // Skipped while connected. When not initialized, the else branch only logs.
        if (!isConnect && initialized) {
            try {
                DebugLog.v("WebAppInterface_smartcast.ReDetect()")
                mPlayerActivity.runOnUiThread {
                    // A matching Cast route sets isCast and calls classSystem.DetectCast on the
                    // page. No match only clears isCast, without notifying the page.
                    if (mPlayerActivity.router!!.isRouteAvailable(mPlayerActivity.mediaRouteSelector!!, MediaRouter.AVAILABILITY_FLAG_REQUIRE_MATCH)) {
                        isCast = true
                        mPlayerActivity.webview.evaluateJavascript("(function() { return classSystem.DetectCast(); })()") { DebugLog.d("classSystem.DetectCast()") }
                    } else {
                        isCast = false
                    }
                }
            } catch (e: java.lang.Exception) {
                DebugLog.e("WebAppInterface_smartcast.ReDetect() failed", e)
            }
        } else if (!initialized) {
            DebugLog.e("CHYBA CALLED REDETECT BUT NOT INITIALIZED")
        }
    }

    @JavascriptInterface
    fun IsCast(): Boolean {
        DebugLog.v("WebAppInterface_smartcast.IsCast: $isCast")
        return isCast
    }

    @JavascriptInterface
    fun IsConnect(): Boolean {
        DebugLog.v("WebAppInterface_smartcast.IsConnect: $isConnect")
        return isConnect
    }

    @JavascriptInterface
    fun Connect() {
        // When already connected, only the log line runs.
        if (!isConnect) {
            mPlayerActivity.runOnUiThread {
                try {
                    val castSession = mPlayerActivity.castSession
                    // An existing connected session is adopted straight away. Otherwise, or on a
                    // NullPointerException, the route chooser dialog is shown for the user to pick
                    // a device.
                    if (null != castSession && castSession.isConnected) {
                        mPlayerActivity.remoteConnected = true
                        // Called here on the UI thread; it sets isConnect and tells the page.
                        ConnectSuccessful()
                    } else mPlayerActivity.mediaRouteButton.showDialog()
                } catch (e: NullPointerException) {
                    mPlayerActivity.mediaRouteButton.showDialog()
                }
            }
        }
        DebugLog.d("Connect")
    }

    /**
     * wrapper for load without subtitles
     */
    @JavascriptInterface
    fun Load(stream: String, time: Int, paused: Boolean, contentType: String?, metadata: Array<String>) {
        // Empty subtitle and size strings mean no text track is added and the style branch in the
        // status callback never runs.
        this.Load(stream, time, paused, contentType, metadata, "", "")
    }

    @JavascriptInterface
    fun Playing(): Boolean {
        // The latch starts at 1. The UI block stores the answer in ret and counts down, and this
        // thread waits for it.
        val casted = CountDownLatch(1)
        val ret = BooleanArray(1)
        mPlayerActivity.runOnUiThread {
            // Reports false when the activity has not marked the remote as connected, even if a
            // session exists.
            if (mPlayerActivity.remoteConnected) {
                val remoteMediaClient = mPlayerActivity.castSession?.remoteMediaClient
                if (null != remoteMediaClient) {
                    ret[0] = remoteMediaClient.isPlaying
                } else {
                    ret[0] = false
                    DebugLog.w("WebAppInterfaceCast.Playing() error, return false")
                }
            } else {
                ret[0] = false
                DebugLog.w("WebAppInterfaceCast.Playing() error, return false")
            }
            casted.countDown()
        }
        try {
            // If interrupted, the array still holds its default of false.
            casted.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        DebugLog.v("WebAppInterfaceCast.Playing(): " + ret[0])
        return ret[0]
    }

    @JavascriptInterface
    fun Play() {
        mPlayerActivity.runOnUiThread {
            // Play, Pause and Stop are ignored unless the activity flag remoteConnected is set.
            if (mPlayerActivity.remoteConnected) {
                val remoteMediaClient = mPlayerActivity.castSession?.remoteMediaClient
                remoteMediaClient?.play()
            }
        }
        DebugLog.d("Play")
    }

    @JavascriptInterface
    fun Pause() {
        mPlayerActivity.runOnUiThread {
            if (mPlayerActivity.remoteConnected) {
                val remoteMediaClient = mPlayerActivity.castSession?.remoteMediaClient
                remoteMediaClient?.pause()
            }
        }
        DebugLog.d("Pause")
    }

    @JavascriptInterface
    fun Stop() {
        mPlayerActivity.runOnUiThread {
            if (mPlayerActivity.remoteConnected) {
                // IDLE is pushed before the stop request is sent.
                SetState("IDLE")
                val remoteMediaClient = mPlayerActivity.castSession?.remoteMediaClient
                remoteMediaClient?.stop()
            }
        }
        DebugLog.d("Stop")
    }

    //we wait for response
    @JavascriptInterface
    fun CurrentTime(): Int {
        DebugLog.v("WebAppInterfaceCast.CurrentTime()")
        //we wait for response
        val casted = CountDownLatch(1)
        val time = LongArray(1)
        mPlayerActivity.runOnUiThread {
            val remoteMediaClient = mPlayerActivity.castSession?.remoteMediaClient
            // The position is in milliseconds and is cut to whole seconds, e.g. 90500 gives 90.
            // With no client the result is 0.
            val currentTime = remoteMediaClient?.approximateStreamPosition ?: 0L
            time[0] = currentTime / 1000
            casted.countDown()
        }
        try {
            casted.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        return time[0].toInt()
    }

    @JavascriptInterface
    fun Duration(): Int {
        DebugLog.v("WebAppInterfaceCast.Duration()")
        //we wait for response
        val casted = CountDownLatch(1)
        val duration = LongArray(1)
        mPlayerActivity.runOnUiThread {
            val remoteMediaClient = mPlayerActivity.castSession?.remoteMediaClient
            // Taken from the media currently on the receiver, or 0 when none is loaded; cut to
            // whole seconds the same way.
            val streamDuration = remoteMediaClient?.mediaInfo?.streamDuration ?: 0L
            duration[0] = streamDuration / 1000
            casted.countDown()
        }
        try {
            casted.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        return duration[0].toInt()
    }

    @JavascriptInterface
    fun SetVolume(volume: Float) {
        DebugLog.d("setVolume")
        // Scales the page's 0–100 value to Cast's 0.0–1.0, e.g. 50 becomes 0.5. The value is not
        // clamped here.
        mPlayerActivity.runOnUiThread { if (null != mPlayerActivity.castSession) mPlayerActivity.castSession!!.setVolume((volume / 100).toDouble()) }
    }

    @JavascriptInterface
    fun GetVolume(): Float {
        DebugLog.d("GetVolume")
        //we wait for response
        val casted = CountDownLatch(1)
        val volume = FloatArray(1)
        mPlayerActivity.runOnUiThread {
            // The reverse scaling, e.g. 0.35 becomes 35.0. A missing session or any exception
            // gives 0, and so does an interrupt, since the array starts at 0.
            volume[0] = runCatching { (100 * (mPlayerActivity.castSession?.volume ?: 0.0)).toFloat() }.getOrDefault(0.0F)
            casted.countDown()
        }
        try {
            casted.await()
        } catch (ie: InterruptedException) {
        }
        return volume[0]
    }

    @JavascriptInterface
    fun Mute() {
        DebugLog.d("Mute")
        mPlayerActivity.runOnUiThread {
            try {
                // Any exception is only logged, and the page gets no feedback.
                if (mPlayerActivity.castSession != null) mPlayerActivity.castSession!!.setMute(true)
            } catch (e: java.lang.Exception) {
                DebugLog.e("CHYBA Mute")
            }
        }
    }

    @JavascriptInterface
    fun UnMute() {
        DebugLog.d("UnMute")
        mPlayerActivity.runOnUiThread {
            try {
                if (mPlayerActivity.castSession != null) mPlayerActivity.castSession!!.setMute(false)
            } catch (e: java.lang.Exception) {
                DebugLog.e("CHYBA UnMute")
            }
        }
    }

    //we wait for response
    @JavascriptInterface
    fun IsMuted(): Boolean {
        DebugLog.d("IsMuted")
        //we wait for response
        val casted = CountDownLatch(1)
        // Captured by the UI block. The latch makes the value written before countDown visible to
        // this thread after await.
        var isMuted = false
        mPlayerActivity.runOnUiThread {
            try {
                // Only IllegalStateException is caught here, and it gives false.
                isMuted = mPlayerActivity.castSession != null && mPlayerActivity.castSession!!.isMute
            } catch (e: java.lang.IllegalStateException) {
                isMuted = false
                DebugLog.e("CHYBA IsMuted - VRACIM false")
            }
            casted.countDown()
        }
        try {
            casted.await()
        } catch (ie: InterruptedException) {
            ie.printStackTrace()
        }
        return isMuted
    }

    /**
     * Seek to some playing position (0-> start, 100->end)
     * @param percents
     */
    @JavascriptInterface
    fun SeekTo(percents: Float) {
        DebugLog.d("SeekTo")
        mPlayerActivity.runOnUiThread {
            // Negative values are ignored and no READY is sent; values above 100 are not clamped.
            // The duration is divided by 100 before the multiply, so 12345 ms at 50 gives 123 * 50
            // = 6150 ms.
            if (percents >= 0) {
                try {
                    if (mPlayerActivity.castSession != null) {
                        val remoteMediaClient = mPlayerActivity.castSession!!.remoteMediaClient
                        if (null != remoteMediaClient) {
                            remoteMediaClient.seek(MediaSeekOptions.Builder().setPosition(((mPlayerActivity.castSession!!.remoteMediaClient?.streamDuration ?: 0L) / 100 * percents).toLong()).build())
                        }
                    }
                    // READY is pushed even when there is no session or client to seek.
                    SetState("READY")
                } catch (e: java.lang.Exception) {
                    DebugLog.e("CHYBA SeekTo")
                }
            }
        }
    }

    @JavascriptInterface
    fun Disconnect() {
        DebugLog.d("Disconnect")
        mPlayerActivity.runOnUiThread {
            // Only playing media is stopped; paused media stays loaded on the receiver when the
            // route is released.
            val isPlaying = if (mPlayerActivity.castSession == null) false else mPlayerActivity.castSession!!.remoteMediaClient != null && mPlayerActivity.castSession!!.remoteMediaClient!!.isPlaying
            if (isPlaying) {
                val remoteMediaClient = mPlayerActivity.castSession?.remoteMediaClient
                remoteMediaClient?.stop()
            }
            // Deselecting the route with the disconnected reason ends the Cast route.
            mPlayerActivity.router?.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED)
            SetState("IDLE")
        }
        // Cleared right away on the calling thread, before the posted UI work runs.
        isConnect = false
    }

    @JavascriptInterface
    fun ConnectSuccessful() {
        DebugLog.d("ConnectSuccessful")
        // Sets the flag first, then calls the page's classSystem.CastConnectSuccessful.
        isConnect = true
        mPlayerActivity.webview.evaluateJavascript("(function() { return classSystem.CastConnectSuccessful(); })()") { DebugLog.d("classSystem.CastConnectSuccessful()") }
    }

    @JavascriptInterface
    fun ConnectFailed() {
        DebugLog.d("ConnectFailed")
        // Only notifies the page; isConnect is left as it was.
        mPlayerActivity.webview.evaluateJavascript("(function() { return classSystem.CastConnectFailed(); })()") { DebugLog.d("classSystem.CastConnectFailed()") }
    }

    @JavascriptInterface
    fun GetSessionId(): String? {
        DebugLog.d("GetSessionId")
        var ret: String? = null
        val casted = CountDownLatch(1)
        mPlayerActivity.runOnUiThread {
            try {
                // Null when there is no session, "-1" only after a NullPointerException.
                ret = if (mPlayerActivity.castSession == null) null else mPlayerActivity.castSession!!.sessionId
            } catch (e: java.lang.NullPointerException) {
                ret = "-1"
                DebugLog.e("CHYBA GetSessionId - VRACIM -1")
            }
            casted.countDown()
        }
        try {
            casted.await()
        } catch (ie: java.lang.InterruptedException) {
            // When interrupted, ret is returned as it stands, usually still null.
            DebugLog.w("WebAppInterface_smartcast.GetSessionId interrupted")
        }
        return ret
    }

    fun setDisconnected() {
        // Clears only the flag; the route, the session and the page are left untouched.
        DebugLog.d("Disconnected")
        isConnect = false
    }

    /**
     * Constructor - store application context of the owner
     */
    init {
        // Runs after the property initializers and keeps the application context rather than the
        // activity itself.
        mContext = mPlayerActivity.applicationContext
    }
}
