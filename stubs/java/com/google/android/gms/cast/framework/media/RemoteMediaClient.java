// Stand-in for Google Play services' cast framework (play-services-cast-framework), which needs
// Play services and a Chromecast on the network: the media player of the local cast device. It
// keeps what the code loads and sets (media, play/pause/stop, position, tracks, text style) and
// reports each change to the registered callbacks as a MediaStatus, on the main thread.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RemoteMediaClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Callback> callbacks = new ArrayList<>();
	private MediaInfo mediaInfo;
	private MediaStatus mediaStatus;
	private int playerState = MediaStatus.PLAYER_STATE_IDLE;
	private int idleReason = MediaStatus.IDLE_REASON_NONE;
	private long position, positionTime;
	private long[] activeTrackIds = new long[0];
	private TextTrackStyle textTrackStyle;	// kept: the device renders the text track with it

	public abstract static class Callback {
		public void onStatusUpdated() {
		}

		public void onPreloadStatusUpdated() {
		}
	}

	public interface MediaChannelResult extends Result {
	}

	public void registerCallback(Callback callback) {
		callbacks.add(callback);
	}

	public void unregisterCallback(Callback callback) {
		callbacks.remove(callback);
	}

	public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, MediaLoadOptions options) {
		this.mediaInfo = mediaInfo;
		activeTrackIds = options.getActiveTrackIds() == null ? new long[0] : options.getActiveTrackIds();
		// the device reports as it loads, buffers, then plays or waits paused when autoplay is off
		handler.post(() -> setState(MediaStatus.PLAYER_STATE_LOADING, MediaStatus.IDLE_REASON_NONE, Math.max(0, options.getPlayPosition())));
		handler.post(() -> setState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE, position));
		handler.post(() -> setState(options.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE, position));
		return done();
	}

	public PendingResult<MediaChannelResult> play() {
		if (mediaInfo != null) setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE, getApproximateStreamPosition());
		return done();
	}

	public PendingResult<MediaChannelResult> pause() {
		if (mediaInfo != null) setState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE, getApproximateStreamPosition());
		return done();
	}

	public PendingResult<MediaChannelResult> stop() {
		if (mediaInfo != null) setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED, getApproximateStreamPosition());
		return done();
	}

	public PendingResult<MediaChannelResult> seek(MediaSeekOptions options) {
		// the device reports the new position in its next status, not within the call
		handler.post(() -> setState(playerState, idleReason, Math.max(0, options.getPosition())));
		return done();
	}

	public PendingResult<MediaChannelResult> setActiveMediaTracks(long[] trackIds) {
		activeTrackIds = trackIds;
		// the device reports the change in its next status, not within the call
		handler.post(() -> setState(playerState, idleReason, getApproximateStreamPosition()));
		return done();
	}

	public PendingResult<MediaChannelResult> setTextTrackStyle(TextTrackStyle style) {
		textTrackStyle = style;
		handler.post(() -> setState(playerState, idleReason, getApproximateStreamPosition()));
		return done();
	}

	public boolean isPlaying() {
		return playerState == MediaStatus.PLAYER_STATE_PLAYING;
	}

	public MediaStatus getMediaStatus() {
		return mediaStatus;
	}

	public MediaInfo getMediaInfo() {
		return mediaInfo;
	}

	public long getStreamDuration() {
		return mediaInfo == null ? 0 : mediaInfo.getStreamDuration();
	}

	public long getApproximateStreamPosition() {
		return isPlaying() ? position + SystemClock.elapsedRealtime() - positionTime : position;
	}

	private void setState(int playerState, int idleReason, long position) {
		this.playerState = playerState;
		this.idleReason = idleReason;
		this.position = position;
		this.positionTime = SystemClock.elapsedRealtime();
		try {
			final JSONObject json = new JSONObject()
					.put("mediaSessionId", 1)
					.put("playerState", new String[]{"UNKNOWN", "IDLE", "PLAYING", "PAUSED", "BUFFERING", "LOADING"}[playerState])
					.put("currentTime", position / 1000.0)
					.put("playbackRate", 1)
					.put("activeTrackIds", new JSONArray(activeTrackIds));
			if (playerState == MediaStatus.PLAYER_STATE_IDLE) {
				json.put("idleReason", new String[]{"NONE", "FINISHED", "CANCELLED", "INTERRUPTED", "ERROR"}[idleReason]);
			}
			mediaStatus = new MediaStatus(json);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		for (Callback callback : new ArrayList<>(callbacks)) {
			callback.onStatusUpdated();
		}
	}

	/** Every command takes effect on the device at once and succeeds. */
	private static PendingResult<MediaChannelResult> done() {
		final MediaChannelResult result = () -> new Status(0);
		return new PendingResult<MediaChannelResult>() {
			@Override
			public MediaChannelResult await() {
				return result;
			}

			@Override
			public MediaChannelResult await(long time, TimeUnit unit) {
				return result;
			}

			@Override
			public void cancel() {
			}

			@Override
			public boolean isCanceled() {
				return false;
			}

			@Override
			public void setResultCallback(ResultCallback<? super MediaChannelResult> callback) {
				callback.onResult(result);
			}

			@Override
			public void setResultCallback(ResultCallback<? super MediaChannelResult> callback, long time, TimeUnit unit) {
				callback.onResult(result);
			}
		};
	}
}
