/*
 * Connects a web page's JavaScript player to a Google Cast session. The @JavascriptInterface
 * methods are entered from the page on a thread other than the UI thread, so every method that
 * touches the activity's router, castSession or remote media client posts that work with
 * runOnUiThread. Methods that return a value then block on a CountDownLatch until the posted task
 * has filled a one-element array. Results go back to the page by evaluating JavaScript that sets
 * classPlayer_googlecast.state or calls classSystem hooks. isConnect is set by ConnectSuccessful
 * and cleared by Disconnect and setDisconnected, while playback commands are gated by the
 * activity's own remoteConnected flag.
 */
package cz.zaltarex.lepsitv.core;

import android.content.Context;
import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

import cz.alrino.android.fw.DebugLog;
import cz.zaltarex.lepsitv.PlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class WebAppInterface_smartcast {
    private final PlayerActivity mPlayerActivity;
    private final Context mContext;
    /**
     * isCast is written only inside the UI-thread task of ReDetect and read from the page's thread
     * by IsCast. isConnect starts false by Java default.
     */
    private boolean isCast = false, isConnect;
    /**
     * Gates ReDetect; it is set only by setInitialized and never cleared.
     */
    private boolean initialized = false;
    /**
     * The status listener registered by the most recent Load, kept so the next Load can unregister
     * it before registering its own.
     */
    private RemoteMediaClient.Callback callback;
    /**
     * Player state seen on the previous status update. -10 is not one of the MediaStatus
     * player-state values (0 to 5), so the first real state always counts as a change.
     */
    private int lastPlayerStatus = -10;

    public WebAppInterface_smartcast(PlayerActivity activity) {
        mPlayerActivity = activity;

        // The application context is used later by TextTrackStyle.fromSystemSettings when styling
        // subtitles.
        mContext = mPlayerActivity.getApplicationContext();
    }

    /**
     * evaluateJavascript has to run on the UI thread, so the assignment is posted there. The state
     * is placed inside single quotes in the script; callers here pass LOAD, READY, IDLE, END or
     * ERROR.
     */
    private void SetState(String state) {
        mPlayerActivity.runOnUiThread(() -> {
            mPlayerActivity.evaluateJavascript("(function() { classPlayer_googlecast.state = '" + state + "'; })()", s -> {
                DebugLog.d("classPlayer_googlecast.state = " + state);
            });
        });
    }

    @JavascriptInterface
    public void InitializeCastPlayer() {
        DebugLog.d("InitializeCastPlayer");
        mPlayerActivity.runOnUiThread(() -> mPlayerActivity.prepareCast(this));
    }

    @JavascriptInterface
    public void ReDetect() {
        // Does nothing while connected. Before setInitialized has run, it only logs an error.
        if (!isConnect && initialized) {
            // The try covers only posting the task; exceptions thrown inside the task happen later
            // on the UI thread and are not caught here.
            try {
                DebugLog.v("WebAppInterface_smartcast.ReDetect()");

                mPlayerActivity.runOnUiThread(() -> {
                    // The route check runs on the UI thread, so isCast changes asynchronously, and
                    // an IsCast call right after ReDetect can still return the previous value.
                    // When a route matches the activity's selector, the page is asked to run its
                    // cast detection again.
                    if (mPlayerActivity.router.isRouteAvailable(mPlayerActivity.mMediaRouteSelector, MediaRouter.AVAILABILITY_FLAG_REQUIRE_MATCH)) {
                        isCast = true;
                        mPlayerActivity.vWebview.evaluateJavascript("(function() { return classSystem.DetectCast(); })()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                DebugLog.d("classSystem.DetectCast()");
                            }
                        });
                    } else isCast = false;
                });
            } catch (Exception e) {
                DebugLog.e("WebAppInterface_smartcast.ReDetect() failed", e);
            }
        } else if (!initialized) DebugLog.e("CHYBA CALLED REDETECT BUT NOT INITIALIZED");

    }

    @JavascriptInterface
    public boolean IsCast() {
        // Returns the value left by the last completed ReDetect task, and false if none has run.
        DebugLog.v("WebAppInterface_smartcast.IsCast: " + isCast);
        return isCast;
    }

    @JavascriptInterface
    public boolean IsConnect() {
        DebugLog.v("WebAppInterface_smartcast.IsConnect: " + isConnect);
        return isConnect;
    }

    @JavascriptInterface
    public void Connect() {
        // When a session is already connected, remoteConnected is set and success is reported at
        // once. Otherwise the route chooser dialog is opened so the user can pick a device.
        if (!isConnect) {
            mPlayerActivity.runOnUiThread(() -> {
                try {
                    if (mPlayerActivity.castSession.isConnected()) {
                        mPlayerActivity.remoteConnected = true;
                        ConnectSuccessful();
                    } else
                        mPlayerActivity.mMediaRouteButton.showDialog();
                } catch (NullPointerException e) {
                    // A NullPointerException, for example while castSession is still null, also
                    // falls back to the route chooser.
                    mPlayerActivity.mMediaRouteButton.showDialog();
                }
            });
        }
        DebugLog.d("Connect");
    }

    @JavascriptInterface
    public void Load(String link, int percentage, boolean paused, String type, String[] metaData) {
        // Empty subtitle and fontsize strings skip the subtitle track and its styling in the full
        // overload.
        Load(link, percentage, paused, type, metaData, "", "");
    }

    /**
     * Builds a MediaInfo from link, metaData and an optional WebVTT subtitle URL, then loads it on
     * the UI thread and installs a status listener. percentage is the start position in percent,
     * and paused turns autoplay off. Exceptions thrown while building, such as a null subtitle or
     * metaData, report ERROR. Exceptions inside the posted task are outside this try.
     */
    @JavascriptInterface
    public void Load(String link, int percentage, boolean paused, String type, String[] metaData, String subtitle, String fontsize) {
        try {
            DebugLog.d("Load");
            // LOAD is sent first, so the page knows a load has begun even if building fails and
            // ERROR follows.
            SetState("LOAD");

            // A type string that matches none of the cases below keeps this music-track default.
            int mediaType = MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;

            switch (type) {
                case "MEDIA_TYPE_GENERIC":
                    mediaType = MediaMetadata.MEDIA_TYPE_GENERIC;
                    break;
                case "MEDIA_TYPE_MOVIE":
                    mediaType = MediaMetadata.MEDIA_TYPE_MOVIE;
                    break;
                case "MEDIA_TYPE_MUSIC_TRACK":
                    mediaType = MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;
                    break;
                case "MEDIA_TYPE_PHOTO":
                    mediaType = MediaMetadata.MEDIA_TYPE_PHOTO;
                    break;
                case "MEDIA_TYPE_TV_SHOW":
                    mediaType = MediaMetadata.MEDIA_TYPE_TV_SHOW;
                    break;
                case "MEDIA_TYPE_AUDIOBOOK_CHAPTER":
                    mediaType = MediaMetadata.MEDIA_TYPE_AUDIOBOOK_CHAPTER;
                    break;
            }

            MediaMetadata mediaMetadata = new MediaMetadata(mediaType);

            String[] parts;
            for (int i = 0; i < metaData.length; i++) {
                // Each entry is "KEY=value", and keys not listed below are ignored. Only the text
                // up to a second "=" is kept as the value. An entry without a value, such as
                // "KEY_TITLE=", splits to one element, so parts[1] throws and the whole load ends in
                // ERROR.
                parts = metaData[i].split("=");

                switch (parts[0]) {
                    case "KEY_CREATION_DATE":
                        mediaMetadata.putString(MediaMetadata.KEY_CREATION_DATE, parts[1]);
                        break;
                    case "KEY_RELEASE_DATE":
                        mediaMetadata.putString(MediaMetadata.KEY_RELEASE_DATE, parts[1]);
                        break;
                    case "KEY_BROADCAST_DATE":
                        mediaMetadata.putString(MediaMetadata.KEY_BROADCAST_DATE, parts[1]);
                        break;
                    case "KEY_TITLE":
                        mediaMetadata.putString(MediaMetadata.KEY_TITLE, parts[1]);
                        break;
                    case "KEY_SUBTITLE":
                        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, parts[1]);
                        break;
                    case "KEY_ARTIST":
                        mediaMetadata.putString(MediaMetadata.KEY_ARTIST, parts[1]);
                        break;
                    case "KEY_ALBUM_ARTIST":
                        mediaMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, parts[1]);
                        break;
                    case "KEY_ALBUM_TITLE":
                        mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, parts[1]);
                        break;
                    case "KEY_COMPOSER":
                        mediaMetadata.putString(MediaMetadata.KEY_COMPOSER, parts[1]);
                        break;
                    case "KEY_DISC_NUMBER":
                        mediaMetadata.putString(MediaMetadata.KEY_DISC_NUMBER, parts[1]);
                        break;
                    case "KEY_TRACK_NUMBER":
                        mediaMetadata.putString(MediaMetadata.KEY_TRACK_NUMBER, parts[1]);
                        break;
                    case "KEY_SEASON_NUMBER":
                        mediaMetadata.putString(MediaMetadata.KEY_SEASON_NUMBER, parts[1]);
                        break;
                    case "KEY_EPISODE_NUMBER":
                        mediaMetadata.putString(MediaMetadata.KEY_EPISODE_NUMBER, parts[1]);
                        break;
                    case "KEY_SERIES_TITLE":
                        mediaMetadata.putString(MediaMetadata.KEY_SERIES_TITLE, parts[1]);
                        break;
                    case "KEY_STUDIO":
                        mediaMetadata.putString(MediaMetadata.KEY_STUDIO, parts[1]);
                        break;
                    case "KEY_WIDTH":
                        mediaMetadata.putString(MediaMetadata.KEY_WIDTH, parts[1]);
                        break;
                    case "KEY_HEIGHT":
                        mediaMetadata.putString(MediaMetadata.KEY_HEIGHT, parts[1]);
                        break;
                    case "KEY_LOCATION_NAME":
                        mediaMetadata.putString(MediaMetadata.KEY_LOCATION_NAME, parts[1]);
                        break;
                    case "KEY_LOCATION_LATITUDE":
                        mediaMetadata.putString(MediaMetadata.KEY_LOCATION_LATITUDE, parts[1]);
                        break;
                    case "KEY_LOCATION_LONGITUDE":
                        mediaMetadata.putString(MediaMetadata.KEY_LOCATION_LONGITUDE, parts[1]);
                        break;
                    case "KEY_BOOK_TITLE":
                        mediaMetadata.putString(MediaMetadata.KEY_BOOK_TITLE, parts[1]);
                        break;
                    case "KEY_CHAPTER_TITLE":
                        mediaMetadata.putString(MediaMetadata.KEY_CHAPTER_TITLE, parts[1]);
                        break;
                    case "KEY_CHAPTER_NUMBER":
                        mediaMetadata.putString(MediaMetadata.KEY_CHAPTER_NUMBER, parts[1]);
                        break;
                    case "KEY_QUEUE_ITEM_ID":
                        mediaMetadata.putString(MediaMetadata.KEY_QUEUE_ITEM_ID, parts[1]);
                        break;
                    case "KEY_SECTION_DURATION":
                        mediaMetadata.putString(MediaMetadata.KEY_SECTION_DURATION, parts[1]);
                        break;
                    case "KEY_SECTION_START_ABSOLUTE_TIME":
                        mediaMetadata.putString(MediaMetadata.KEY_SECTION_START_ABSOLUTE_TIME, parts[1]);
                        break;
                    case "KEY_SECTION_START_TIME_IN_CONTAINER":
                        mediaMetadata.putString(MediaMetadata.KEY_SECTION_START_TIME_IN_CONTAINER, parts[1]);
                        break;
                    case "KEY_SECTION_START_TIME_IN_MEDIA":
                        mediaMetadata.putString(MediaMetadata.KEY_SECTION_START_TIME_IN_MEDIA, parts[1]);
                        break;
                }
            }
            List<MediaTrack> mediaTracks = new ArrayList<>();
            // The subtitle becomes text track id 1, and the listener below activates that same id
            // when playback starts.
            if (!subtitle.isEmpty()) {
                MediaTrack subtitleTrack = new MediaTrack.Builder(
                        1, MediaTrack.TYPE_TEXT)
                        .setName("Subtitle")
                        .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                        .setContentId(subtitle)
                        .setContentType("text/vtt")
                        .setLanguage("")
                        .build();
                mediaTracks.add(subtitleTrack);
            }
            final MediaInfo mediaInfo = new MediaInfo.Builder(link)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(mediaMetadata)
                    .setContentType("video/*")
                    .setMediaTracks(mediaTracks)
                    .build();

            mPlayerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The start position is this MediaInfo's duration divided by 100 and then
                    // multiplied by percentage; the division is done first, in integer
                    // milliseconds. The one-shot listener below then seeks again through SeekTo,
                    // which uses the duration reported by the remote client.
                    if (percentage > 0) {
                        mPlayerActivity.castSession.getRemoteMediaClient().load(mediaInfo, new MediaLoadOptions.Builder().setPlayPosition((mediaInfo.getStreamDuration() / 100) * percentage).setAutoplay(!paused).build());

                        // One-shot listener. The first status update that reports PLAYING or
                        // PAUSED calls SeekTo(percentage), which also sets READY. It then
                        // unregisters itself so later updates do not seek again.
                        mPlayerActivity.castSession.getRemoteMediaClient().registerCallback(new RemoteMediaClient.Callback() {
                            @Override
                            public void onStatusUpdated() {
                                super.onStatusUpdated();
                                MediaStatus status = mPlayerActivity.castSession.getRemoteMediaClient().getMediaStatus();
                                // A missing status counts as UNKNOWN, so it neither seeks nor
                                // unregisters.
                                int state = status == null ? MediaStatus.PLAYER_STATE_UNKNOWN : status.getPlayerState();
                                if (state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_PAUSED) {
                                    SeekTo(percentage);
                                    mPlayerActivity.castSession.getRemoteMediaClient().unregisterCallback(this);
                                }
                            }
                        });
                    } else {
                        // A percentage of zero or less starts at position 0 and marks READY
                        // straight away, without waiting for a status update.
                        SetState("READY");

                        mPlayerActivity.castSession.getRemoteMediaClient().load(mediaInfo, new MediaLoadOptions.Builder().setPlayPosition(0).setAutoplay(!paused).build());
                    }

                    // Removes the previous Load's listener so older listeners stop handling status
                    // updates. A NullPointerException from this step is ignored.
                    try {
                        mPlayerActivity.castSession.getRemoteMediaClient().unregisterCallback(callback);
                    } catch (NullPointerException ignored) {
                    }

                    // Turns player state changes into page states and records each state in
                    // lastPlayerStatus. It also applies subtitles once, at the LOADING to
                    // BUFFERING step.
                    callback = new RemoteMediaClient.Callback() {
                        @Override
                        public void onStatusUpdated() {
                            super.onStatusUpdated();
                            // No media status (after stop or session end): the next real state
                            // counts as a change again.
                            if (mPlayerActivity.castSession.getRemoteMediaClient().getMediaStatus() == null) {
                                lastPlayerStatus = -10;
                                return;
                            }

                            // Subtitle track and text style are applied only when a subtitle URL
                            // was given and the state moves from LOADING on the previous update to
                            // BUFFERING on this one. The id 1 here must match the track id given to
                            // the MediaTrack above.
                            if (!subtitle.isEmpty() && MediaStatus.PLAYER_STATE_LOADING == lastPlayerStatus && mPlayerActivity.castSession.getRemoteMediaClient().getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING) {
                                // Turns on the subtitle track. A failure is only logged, and
                                // playback goes on without subtitles.
                                mPlayerActivity.castSession.getRemoteMediaClient().setActiveMediaTracks(new long[]{1}).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                                    @Override
                                    public void onResult(RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                                        if (!mediaChannelResult.getStatus().isSuccess()) {
                                            DebugLog.e("Failed with status code:" + mediaChannelResult.getStatus().getStatusCode() + "/" + mediaChannelResult.getStatus().getStatusMessage());
                                        }
                                    }
                                });

                                // Starts from the device's caption settings, then overrides
                                // colours, font family, bold style and scale.
                                TextTrackStyle textTrackStyle = TextTrackStyle.fromSystemSettings(mContext);
                                textTrackStyle.setForegroundColor(Color.parseColor("#FFEEEE00"));
                                textTrackStyle.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                                textTrackStyle.setFontFamily("'Source Sans Pro', arial");
                                textTrackStyle.setFontStyle(TextTrackStyle.FONT_STYLE_BOLD);
                                // medium gives scale 1.1 and big gives 1.2; small and any other
                                // value, including the empty string from the short overload, give
                                // 1.0. A null fontsize would throw inside the listener.
                                switch (fontsize) {
                                    case "medium":
                                        textTrackStyle.setFontScale(1.1f);
                                        break;
                                    case "big":
                                        textTrackStyle.setFontScale(1.2f);
                                        break;
                                    case "small":
                                    default:
                                        textTrackStyle.setFontScale(1f);
                                        break;
                                }

                                mPlayerActivity.castSession.getRemoteMediaClient().setTextTrackStyle(textTrackStyle).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                                    @Override
                                    public void onResult(RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                                        if (!mediaChannelResult.getStatus().isSuccess()) {
                                            DebugLog.e("Failed with status code:" + mediaChannelResult.getStatus().getStatusCode() + "/" + mediaChannelResult.getStatus().getStatusMessage());
                                        }
                                    }
                                });
                            }

                            // Reacts only when the state differs from the previous update. For
                            // example, PLAYING followed by IDLE with reason FINISHED sends END
                            // once; a repeated IDLE update is no change, so END is not sent again.
                            // Other idle reasons leave the page state unchanged.
                            if (mPlayerActivity.castSession.getRemoteMediaClient().getMediaStatus().getPlayerState() != lastPlayerStatus) {
                                final int reason = mPlayerActivity.castSession.getRemoteMediaClient().getMediaStatus().getIdleReason();

                                switch (reason) {
                                    case MediaStatus.IDLE_REASON_FINISHED:
                                        SetState("END");
                                        break;
                                    case MediaStatus.IDLE_REASON_ERROR:
                                        SetState("ERROR");
                                        break;
                                }
                            }

                            // Stored after the checks, so the next update compares against this
                            // one, and the LOADING to BUFFERING test sees the earlier state.
                            lastPlayerStatus = mPlayerActivity.castSession.getRemoteMediaClient().getMediaStatus().getPlayerState();
                        }
                    };
                    mPlayerActivity.castSession.getRemoteMediaClient().registerCallback(callback);
                }
            });

        } catch (Exception e) {
            DebugLog.e("CHYBA Load: " + e.getMessage(), e);
            SetState("ERROR");
        }
    }

    /**
     * Blocks the page's thread until the UI thread answers. It returns false when remoteConnected
     * is false or there is no remote media client.
     */
    @JavascriptInterface
    public boolean Playing() {
        DebugLog.d("Playing");
        // The value is passed back through a one-element array because the lambda can only capture
        // effectively final variables. await must not run on the UI thread, because the posted
        // task could then never run to count the latch down.
        final CountDownLatch latch = new CountDownLatch(1);
        final boolean[] result = new boolean[1];
        mPlayerActivity.runOnUiThread(() -> {
            if (mPlayerActivity.remoteConnected && mPlayerActivity.castSession.getRemoteMediaClient() != null) {
                result[0] = mPlayerActivity.castSession.getRemoteMediaClient().isPlaying();
            } else {
                result[0] = false;
                DebugLog.w("WebAppInterface_smartcast.Playing() error, return false");

            }
            latch.countDown();
        });
        try {
            // If interrupted, the method returns whatever the array holds at that moment, false by
            // default.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result[0];
    }

    @JavascriptInterface
    public void Play() {
        mPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Play and Pause are ignored unless the activity's remoteConnected flag is set.
                if (mPlayerActivity.remoteConnected) {
                    mPlayerActivity.castSession.getRemoteMediaClient().play();
                }
            }
        });
        DebugLog.d("Play");
    }

    @JavascriptInterface
    public void Pause() {
        mPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlayerActivity.remoteConnected) {
                    mPlayerActivity.castSession.getRemoteMediaClient().pause();
                }
            }
        });
        DebugLog.d("Pause");
    }

    @JavascriptInterface
    public void Stop() {
        mPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlayerActivity.remoteConnected) {
                    // IDLE is sent to the page before the stop request is sent to the receiver.
                    SetState("IDLE");
                    mPlayerActivity.castSession.getRemoteMediaClient().stop();
                }
            }
        });
        DebugLog.d("Stop");
    }

    @JavascriptInterface
    public int CurrentTime() {
        DebugLog.d("CurrentTime");
        final CountDownLatch latch = new CountDownLatch(1);
        final long[] result = new long[1];
        mPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Milliseconds are turned into whole seconds by integer division; for example
                    // 95,400 ms gives 95. Any NullPointerException, such as one with no session,
                    // gives 0.
                    result[0] = mPlayerActivity.castSession.getRemoteMediaClient().getApproximateStreamPosition() / 1000L;
                } catch (NullPointerException e) {
                    result[0] = 0;
                    DebugLog.e("CHYBA CurrentTime - VRACIM 0");
                }

                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Guards the narrowing to int: values above Integer.MAX_VALUE return 0, and smaller or
        // negative values pass through unchanged.
        if (result[0] <= Integer.MAX_VALUE) {
            return (int) result[0];
        } else {
            return 0;
        }
    }

    @JavascriptInterface
    public int Duration() {
        DebugLog.d("Duration");
        final CountDownLatch latch = new CountDownLatch(1);
        final long[] result = new long[1];
        mPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Before anything is loaded, getMediaInfo gives nothing to read, and the
                    // resulting NullPointerException yields 0. An unknown duration of -1 ms
                    // divides to 0 seconds.
                    result[0] = mPlayerActivity.castSession.getRemoteMediaClient().getMediaInfo().getStreamDuration() / 1000L;
                } catch (NullPointerException e) {
                    result[0] = 0;
                    DebugLog.e("CHYBA Duration - VRACIM 0");
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (result[0] <= Integer.MAX_VALUE) {
            return (int) result[0];
        } else {
            return 0;
        }
    }

    @JavascriptInterface
    public void SetVolume(final float value) {
        DebugLog.d("setVolume");
        mPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The page uses 0 to 100 and the session uses 0.0 to 1.0, so 40 becomes 0.4.
                    // Any failure is only logged.
                    mPlayerActivity.castSession.setVolume(value / 100.0f);
                } catch (Exception e) {
                    DebugLog.e("CHYBA Volume");
                }
            }
        });
    }

    @JavascriptInterface
    public float GetVolume() {
        DebugLog.d("GetVolume");
        final CountDownLatch latch = new CountDownLatch(1);
        final double[] result = new double[1];
        mPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Scales the session volume back to 0 to 100. The int cast at the return drops
                    // the fraction, so 0.457 gives 45.7 and then 45.
                    result[0] = mPlayerActivity.castSession.getVolume() * 100.0d;
                } catch (NullPointerException e) {
                    result[0] = 0;
                    DebugLog.e("CHYBA Volume - VRACIM 0");
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (result[0] <= Integer.MAX_VALUE) {
            return (int) result[0];
        } else {
            return 0;
        }
    }

    @JavascriptInterface
    public void Mute() {
        DebugLog.d("Mute");
        mPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPlayerActivity.castSession.setMute(true);
                } catch (Exception e) {
                    DebugLog.e("CHYBA Mute");
                }
            }
        });
    }

    @JavascriptInterface
    public void UnMute() {
        DebugLog.d("UnMute");
        mPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPlayerActivity.castSession.setMute(false);
                } catch (Exception e) {
                    DebugLog.e("CHYBA UnMute");
                }
            }
        });
    }

    @JavascriptInterface
    public boolean IsMuted() {
        DebugLog.d("IsMuted");
        final CountDownLatch latch = new CountDownLatch(1);
        final boolean[] result = new boolean[1];
        mPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without a usable session (IllegalStateException or NullPointerException),
                    // the answer is false.
                    result[0] = mPlayerActivity.castSession.isMute();
                } catch (IllegalStateException | NullPointerException e1) {
                    result[0] = false;
                    DebugLog.e("CHYBA IsMuted - VRACIM false");
                }

                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result[0];
    }

    @JavascriptInterface
    public void SeekTo(final float percentage) {
        DebugLog.d("SeekTo");
        mPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Negative percentages are ignored, and values above 100 are not clamped. The
                // receiver's duration in ms is divided by 100 as an integer, multiplied by the
                // float percentage and truncated; for example 3,600,000 ms at 50.5 gives 1,818,000
                // ms. READY is sent once the request is issued, not when the seek completes.
                if (percentage >= 0) {
                    try {
                        mPlayerActivity.castSession.getRemoteMediaClient().seek(new MediaSeekOptions.Builder().setPosition((long)(mPlayerActivity.castSession.getRemoteMediaClient().getStreamDuration() / 100L * percentage)).build());
                        SetState("READY");
                    } catch (Exception e) {
                        DebugLog.e("CHYBA SeekTo");
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void Disconnect() {
        DebugLog.d("Disconnect");

        mPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Playback is stopped before the route is unselected; without a session there is
                // nothing to stop.
                if (mPlayerActivity.castSession != null && mPlayerActivity.castSession.getRemoteMediaClient() != null && mPlayerActivity.castSession.getRemoteMediaClient().isPlaying()) {
                    mPlayerActivity.castSession.getRemoteMediaClient().stop();
                }
                mPlayerActivity.router.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
                SetState("IDLE");
            }
        });
        // Cleared at once on the calling thread, before the posted stop and unselect have run.
        isConnect = false;
    }

    @JavascriptInterface
    public void ConnectSuccessful() {
        DebugLog.d("ConnectSuccessful");
        // Sets the flag and then notifies the page. evaluateJavascript is called directly rather
        // than posted, so this relies on being entered on the UI thread, as Connect does.
        isConnect = true;
        mPlayerActivity.vWebview.evaluateJavascript("(function() { return classSystem.CastConnectSuccessful(); })()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                DebugLog.d("classSystem.CastConnectSuccessful()");
            }
        });

    }

    @JavascriptInterface
    public void ConnectFailed() {
        DebugLog.d("ConnectFailed");
        // Only notifies the page; isConnect is left as it was.
        mPlayerActivity.vWebview.evaluateJavascript("(function() { return classSystem.CastConnectFailed(); })()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                DebugLog.d("classSystem.CastConnectFailed()");
            }
        });

    }

    @JavascriptInterface
    public String GetSessionId() {
        DebugLog.d("GetSessionId");

        final CountDownLatch latch = new CountDownLatch(1);
        final String[] result = new String[1];
        mPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no session, the page gets the string -1. If the wait is interrupted
                    // before this task runs, the returned value can be null.
                    result[0] = mPlayerActivity.castSession.getSessionId();
                } catch (NullPointerException e1) {
                    result[0] = "-1";
                    DebugLog.e("CHYBA GetSessionId - VRACIM -1");
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            DebugLog.w("WebAppInterface_smartcast.GetSessionId interrupted");
        }

        return result[0];
    }

    /**
     * Not exposed to JavaScript. It clears isConnect without touching the route or the page state.
     */
    public void setDisconnected() {
        DebugLog.d("Disconnected");
        isConnect = false;
    }

    /**
     * Sets the flag to true on each call, whatever is passed, which from then on lets ReDetect
     * run.
     */
    public void setInitialized(boolean initialized) {
        this.initialized = true;
    }
}
