package cz.zaltarex.lepsitv.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import cz.alrino.android.fw.DebugLog;
import cz.zaltarex.lepsitv.ConfigProviderLocator;
import cz.zaltarex.lepsitv.event.PlayerPauseEvent;
import cz.zaltarex.lepsitv.event.PlayerPlayEvent;
import cz.zaltarex.lepsitv.event.PlayerSkipToNextEvent;
import cz.zaltarex.lepsitv.event.PlayerSkipToPreviousEvent;
import cz.zaltarex.lepsitv.lib.R;
import cz.zaltarex.lepsitv.model.RadioInfo;
import cz.zaltarex.lepsitv.model.Station;
import cz.zaltarex.lepsitv.player.AudioFocusAwarePlayer;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays the page's streams with ExoPlayer into the PlayerView of the bound activity. A radio
 * (EXTRA_PLAY_ON_BACKGROUND) keeps playing in the background as a foreground service with a
 * notification; audio focus and unplugged headphones pause it.
 */
public class PlayerService extends Service implements AudioFocusAwarePlayer, AudioManager.OnAudioFocusChangeListener, RadioInfoUpdateLIstener {

	public static final String ACTION_PLAY = "cz.zaltarex.lepsitv.action.PLAY";
	static final String ACTION_RESUME = "cz.zaltarex.lepsitv.action.RESUME";
	static final String ACTION_PAUSE = "cz.zaltarex.lepsitv.action.PAUSE";
	static final String ACTION_NEXT = "cz.zaltarex.lepsitv.action.NEXT";
	static final String ACTION_PREVIOUS = "cz.zaltarex.lepsitv.action.PREVIOUS";
	static final String ACTION_STOP = "cz.zaltarex.lepsitv.action.STOP";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1568;

	public class LocalBinder extends Binder {
		public PlayerService getService() {
			return PlayerService.this;
		}
	}

	public interface PlayerStateCallback {
		void onRequestedStateChanged(boolean playWhenReady, boolean isLoading, int state);

		void onStateChanged(boolean playWhenReady, int playbackState);

		void onIsPlayingChanged(boolean isPlaying);
	}

	private final IBinder mBinder = new LocalBinder();
	private final List<PlayerStateCallback> mCallbacks = new ArrayList<>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ExoPlayer mPlayer;
	private PlayerView mPlayerView;
	private Station mCurrentStation;
	private ArrayList<Station> mStations = new ArrayList<>();
	private boolean mPlayingOnBackground;
	private float mPendingSeekPercent = -1;
	private boolean mResumeOnFocusGain;
	private long mPlayerCountDown;

	private final Runnable mCountDown = new Runnable() {
		@Override
		public void run() {
			setPlayerCountDown(mPlayerCountDown - 1);
			if (mPlayerCountDown == 0) {
				DebugLog.d("PlayerService - sleep timer ran out");
				stop();
			}
		}
	};

	private final Runnable mRadioInfoCheck = new Runnable() {
		@Override
		public void run() {
			final Station station = mCurrentStation;
			if (station == null || station.getStationInfoUrl() == null || station.getInfoCheckInterval() <= 0) return;
			new Thread(() -> {
				try (Response response = ConfigProviderLocator.INSTANCE.getHttpClient().newCall(new Request.Builder().url(station.getStationInfoUrl()).build()).execute()) {
					if (response.isSuccessful() && response.body() != null) {
						final RadioInfo info = new RadioInfo(station.getStationId(), response.body().string().trim());
						mHandler.post(() -> onRadioInfoUpdate(info));
					}
				} catch (Exception e) {
					DebugLog.w("PlayerService - radio info failed", e);
				}
			}).start();
			mHandler.postDelayed(this, station.getInfoCheckInterval() * 1000L);
		}
	};

	private final BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isPlaying()) {
				pause();
				Toast.makeText(context, R.string.headphones_unplugged, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private final Player.Listener mPlayerListener = new Player.Listener() {
		@Override
		public void onPlaybackStateChanged(int playbackState) {
			if (playbackState == Player.STATE_READY && mPendingSeekPercent > 0) {
				final float percent = mPendingSeekPercent;
				mPendingSeekPercent = -1;
				seekToPercentage(percent);
			}
			for (PlayerStateCallback callback : new ArrayList<>(mCallbacks)) {
				callback.onStateChanged(mPlayer.getPlayWhenReady(), playbackState);
			}
		}

		@Override
		public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
			for (PlayerStateCallback callback : new ArrayList<>(mCallbacks)) {
				callback.onRequestedStateChanged(playWhenReady, mPlayer.isLoading(), mPlayer.getPlaybackState());
				callback.onStateChanged(playWhenReady, mPlayer.getPlaybackState());
			}
		}

		@Override
		public void onIsPlayingChanged(boolean isPlaying) {
			for (PlayerStateCallback callback : new ArrayList<>(mCallbacks)) {
				callback.onIsPlayingChanged(isPlaying);
			}
			EventBus.getDefault().post(isPlaying ? new PlayerPlayEvent(mPlayingOnBackground) : new PlayerPauseEvent());
			updateNotification();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mPlayer = new ExoPlayer.Builder(this).build();
		mPlayer.addListener(mPlayerListener);
		registerReceiver(mNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent == null ? null : intent.getAction();
		DebugLog.d("PlayerService.onStartCommand(" + action + ")");
		if (ACTION_PLAY.equals(action)) {
			final ArrayList<Station> stations = intent.getParcelableArrayListExtra("STATIONS_LIST");
			mStations = stations != null ? stations : new ArrayList<>();
			mPlayingOnBackground = intent.getBooleanExtra("EXTRA_PLAY_ON_BACKGROUND", false);
			playStation(intent.getParcelableExtra("STATION"), intent.getFloatExtra("SEEK_PERCENT", 0), intent.getBooleanExtra("EXTRA_PLAY_WHEN_READY", true));
		} else if (ACTION_RESUME.equals(action)) {
			play();
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_NEXT.equals(action)) {
			skip(1);
		} else if (ACTION_PREVIOUS.equals(action)) {
			skip(-1);
		} else if (ACTION_STOP.equals(action)) {
			stop();
		}
		return START_NOT_STICKY;
	}

	private void playStation(Station station, float seekPercent, boolean playWhenReady) {
		if (station == null || station.getStreamUri() == null) return;
		mCurrentStation = station;
		final MediaItem.Builder item = new MediaItem.Builder().setUri(station.getStreamUri());
		if (station.getDrmLicenseUrl() != null) {
			item.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri(station.getDrmLicenseUrl()).build());
		}
		mPendingSeekPercent = seekPercent;
		mPlayer.setMediaItem(item.build());
		mPlayer.prepare();
		mHandler.removeCallbacks(mRadioInfoCheck);
		if (mPlayingOnBackground) mHandler.post(mRadioInfoCheck);
		if (playWhenReady) play();
		else mPlayer.setPlayWhenReady(false);
	}

	/**
	 * Radio with a station list moves through the list (wrapping around); anything else asks the
	 * page for the next or previous programme.
	 */
	private void skip(int step) {
		final int index = mStations.indexOf(mCurrentStation);
		if (mPlayingOnBackground && index >= 0 && mStations.size() > 1) {
			playStation(mStations.get((index + step + mStations.size()) % mStations.size()), 0, true);
		} else {
			EventBus.getDefault().post(step > 0 ? new PlayerSkipToNextEvent() : new PlayerSkipToPreviousEvent());
		}
	}

	public void registerPlayerStateCallback(PlayerStateCallback callback) {
		if (!mCallbacks.contains(callback)) mCallbacks.add(callback);
	}

	public void unregisterPlayerStateCallback(PlayerStateCallback callback) {
		mCallbacks.remove(callback);
	}

	public void setPlayerView(PlayerView playerView) {
		mPlayerView = playerView;
		playerView.setPlayer(mPlayer);
	}

	@Nullable
	public ExoPlayer getPlayer() {
		return mPlayer;
	}

	@Nullable
	public Station getCurrentStation() {
		return mCurrentStation;
	}

	public boolean isPlayingOnBackground() {
		return mPlayingOnBackground;
	}

	@Override
	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	/**
	 * Seconds left before the sleep timer stops playback; 0 means no timer.
	 */
	public long getPlayerCountDown() {
		return mPlayerCountDown;
	}

	public void setPlayerCountDown(long seconds) {
		mPlayerCountDown = Math.max(0, seconds);
		mHandler.removeCallbacks(mCountDown);
		if (mPlayerCountDown > 0) mHandler.postDelayed(mCountDown, 1000);
	}

	@Override
	public void play() {
		final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// the focus request of API 26+ (AudioFocusRequest) behaves the same for a music stream
		//noinspection deprecation
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		mResumeOnFocusGain = false;
		mPlayer.setPlayWhenReady(true);
		if (mPlayingOnBackground) startForeground(NOTIFICATION_ID, buildNotification());
	}

	@Override
	public void pause() {
		mPlayer.setPlayWhenReady(false);
	}

	@Override
	public void stop() {
		mHandler.removeCallbacks(mRadioInfoCheck);
		setPlayerCountDown(0);
		mPlayer.stop();
		mPlayer.setPlayWhenReady(false);
		mPlayingOnBackground = false;
		//noinspection deprecation
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		stopForeground(true);
		stopSelf();
	}

	@Override
	public void setVolume(float volume) {
		mPlayer.setVolume(volume);
	}

	public void seekToPercentage(float percentage) {
		final long duration = mPlayer.getDuration();
		if (duration == C.TIME_UNSET) {
			mPendingSeekPercent = percentage;
		} else {
			mPlayer.seekTo((long) (duration * Math.min(percentage, 100f) / 100));
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		DebugLog.d("PlayerService.onAudioFocusChange(" + focusChange + ")");
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				setVolume(1f);
				if (mResumeOnFocusGain) play();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				setVolume(0.2f);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				mResumeOnFocusGain = isPlaying();
				pause();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				mResumeOnFocusGain = false;
				pause();
				break;
		}
	}

	@Override
	public void onRadioInfoUpdate(RadioInfo info) {
		if (mCurrentStation != null && mCurrentStation.getStationId() == info.getStationId()) {
			mCurrentStation.setMetadata(info.getText());
			updateNotification();
		}
	}

	private void updateNotification() {
		if (mPlayingOnBackground && mCurrentStation != null) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
		}
	}

	private NotificationCompat.Action action(int icon, int title, String action) {
		final Intent intent = new Intent(this, PlayerService.class).setAction(action);
		return new NotificationCompat.Action(icon, getString(title), PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE));
	}

	private android.app.Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_playback_name), NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(getString(R.string.notification_channel_playback_description));
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		final String name = mCurrentStation == null || mCurrentStation.getStationName() == null ? "" : mCurrentStation.getStationName();
		final String metadata = mCurrentStation == null ? null : mCurrentStation.getMetadata();
		final boolean playing = mPlayer.getPlayWhenReady();
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(metadata == null ? name : getString(R.string.metadata, name, metadata))
				.setOngoing(playing)
				.addAction(action(android.R.drawable.ic_media_previous, R.string.notification_previous, ACTION_PREVIOUS))
				.addAction(playing ? action(android.R.drawable.ic_media_pause, R.string.notification_pause, ACTION_PAUSE)
						: action(android.R.drawable.ic_media_play, R.string.notification_play, ACTION_RESUME))
				.addAction(action(android.R.drawable.ic_media_next, R.string.notification_next, ACTION_NEXT))
				.addAction(action(android.R.drawable.ic_delete, R.string.notification_stop, ACTION_STOP))
				.build();
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(mNoisyReceiver);
		if (mPlayerView != null) mPlayerView.setPlayer(null);
		mPlayer.release();
		super.onDestroy();
	}
}
