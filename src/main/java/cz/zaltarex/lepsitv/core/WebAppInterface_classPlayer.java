/*
 * Lets JavaScript in the activity's WebView control the player, and pushes player state back into
 * the page. The constructor binds to PlayerService and waits for onServiceConnected, which stores
 * the service and registers this object for state callbacks. Each of those callbacks becomes a
 * call on the page's classPlayer object. Page calls arrive on the JavaScript bridge thread, so
 * most are handed to the UI thread, and the getters that need a value wait on a latch for a
 * bounded time. Destroying the activity unregisters the callback and unbinds.
 */
package cz.zaltarex.lepsitv.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import cz.alrino.android.fw.DebugLog;
import cz.zaltarex.lepsitv.PlayerActivity;
import cz.zaltarex.lepsitv.helpers.UriAdapter;
import cz.zaltarex.lepsitv.model.RadioData;
import cz.zaltarex.lepsitv.model.Station;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WebAppInterface_classPlayer implements ServiceConnection, PlayerService.PlayerStateCallback {

	private final PlayerActivity mPlayerActivity;
	private final Context mContext;
	private PlayerService mPlayerService;

	/**
	 * These are static, so the last duration and position read are shared by every instance. They
	 * are returned unchanged when a fresh read fails or does not finish in time.
	 */
	public static float mDuration = 0f;
	public static float mCurrentTime = 0f;

	/**
	 * Set only from onStateChanged and read by IsPlaying on the bridge thread.
	 */
	private boolean isPlaying;

	/**
	 * Binding is asynchronous. mPlayerService stays null until onServiceConnected, so the player
	 * controls do nothing before that. The binding is released when the activity is destroyed.
	 */
	public WebAppInterface_classPlayer(PlayerActivity playerActivity) {
		this.mPlayerActivity = playerActivity;
		this.mContext = playerActivity.getApplicationContext();

		final Intent i = new Intent(mContext, PlayerService.class);
		mContext.bindService(i, this, Context.BIND_AUTO_CREATE);
		playerActivity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
			@Override
			public void onDestroy(@NonNull LifecycleOwner owner) {
				// The null check covers destruction before the binding ever connected. The
				// callback is removed before unbinding so the service keeps no reference to this
				// object.
				if (mPlayerService != null) mPlayerService.unregisterPlayerStateCallback(WebAppInterface_classPlayer.this);
				mContext.unbindService(WebAppInterface_classPlayer.this);
			}
		});
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast needs the IBinder to be PlayerService's LocalBinder. Registering here is what
		// starts the state callbacks into the page.
		final PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
		mPlayerService = binder.getService();
		mPlayerService.registerPlayerStateCallback(this);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	@Override
	public void onRequestedStateChanged(boolean playWhenReady, boolean isLoading, int playbackState) {
		DebugLog.d("WebAppInterface_classPlayer.onRequestedStateChanged(" + playWhenReady + "," + isLoading + "," + playbackState + ")");
		mPlayerActivity.evaluateJavascript("classPlayer.onStateChange(" + playWhenReady + "," + isLoading + "," + playbackState + ")", null);
	}

	@Override
	public void onStateChanged(boolean playWhenReady, int playbackState) {
		DebugLog.d("WebAppInterface_classPlayer.onStateChanged(" + playWhenReady + "," + playbackState + ")");
		// Any state from STATE_IDLE through STATE_ENDED passes the range test, so for the player's
		// four states isPlaying ends up equal to playWhenReady.
		isPlaying = ((playWhenReady) && ((playbackState >= ExoPlayer.STATE_IDLE && playbackState <= ExoPlayer.STATE_ENDED)));
		// The page function is tested first, so the call is skipped when the page does not define
		// it.
		mPlayerActivity.evaluateJavascript("classPlayer.OnStateChanged && classPlayer.OnStateChanged(" + playWhenReady + "," + playbackState + ");", null);
	}

	@Override
	public void onIsPlayingChanged(boolean isPlaying) {
		DebugLog.d("WebAppInterface_classPlayer.onIsPlayingChanged(" + isPlaying + ")");
		mPlayerActivity.evaluateJavascript("classPlayer.OnIsPlayingChanged && classPlayer.OnIsPlayingChanged(" + isPlaying + ");", null);
	}

	@JavascriptInterface
	public void Load(final String dataJson, final float seekPercent, final boolean doNotPlay) {
		DebugLog.d("WebAppInterface_classPlayer.Load(" + dataJson + "," + seekPercent + "," + doNotPlay + ")");

		// Two page queries run in order on the UI thread: first classPlayer.isRadio, then
		// classSystem.GetRadioData(). The play intent is built only inside the second callback.
		mPlayerActivity.runOnUiThread(() -> mPlayerActivity.evaluateJavascript("classPlayer.isRadio", jsResultIsRadio -> {

			// Only the text true, in any case, gives a radio; any other result, including null,
			// counts as video.
			final boolean isRadio = Boolean.parseBoolean(jsResultIsRadio);
			mPlayerActivity.evaluateJavascript("classSystem.GetRadioData()", jsResultRadioData -> {
				try {
					Station station;
					DebugLog.d("WebAppInterface_classPlayer - classSystem.GetRadioData: " + jsResultRadioData + ", isRadio: " + jsResultIsRadio);
					// The station parsed from dataJson is kept for video. For radio it is replaced
					// below by the current station from the page's radio data, which may be null.
					station = new Station(dataJson);

					final Intent playIntent = new Intent(mPlayerActivity, PlayerService.class);
					playIntent.setAction("cz.zaltarex.lepsitv.action.PLAY");
					playIntent.putExtra("SEEK_PERCENT", seekPercent);
					playIntent.putExtra("EXTRA_PLAY_WHEN_READY", !doNotPlay);
					// Radio is flagged for background playback; video is not.
					playIntent.putExtra("EXTRA_PLAY_ON_BACKGROUND", isRadio);
					if (isRadio) {
						final RadioData radioData = parseRadioData(jsResultRadioData);
						station = radioData.getCurrentStation();
						if (station != null) {
							DebugLog.d("GetRadioData - Radio name: " + station.getStationName() + ", interval: " + station.getInfoCheckInterval() + ", url:" + station.getStationInfoUrl());
						}
						playIntent.putParcelableArrayListExtra("STATIONS_LIST", radioData.getStationsList());
					}
					playIntent.putExtra("STATION", station);
					mPlayerActivity.startService(playIntent);
				} catch (Exception e) {
					// A parse or intent failure is only logged, so the service is not started for
					// that Load call.
					DebugLog.wtf("WebAppInterface_classPlayer.Load() - classSystem.GetRadioData() - JSON parse failed", e);
				}

			});
		}));
	}

	/**
	 * Builds a Moshi instance with UriAdapter registered so that Uri-typed fields of RadioData can
	 * be read, then parses the whole string. Malformed JSON throws IOException back into Load.
	 */
	private RadioData parseRadioData(final String jsonRadioData) throws IOException {
		Moshi moshi = new Moshi.Builder()
				.add(new UriAdapter())
				.build();

		final JsonAdapter<RadioData> adapter = moshi.adapter(RadioData.class);
		return adapter.fromJson(jsonRadioData);
	}

	@JavascriptInterface
	public void Stop() {
		DebugLog.d("WebAppInterface_classPlayer.Stop()");
		mPlayerActivity.runOnUiThread(() -> {
			// Calls made before the service connects are dropped silently; the same holds for
			// Play, Pause and SeekPercentage.
			if (mPlayerService != null) mPlayerService.stop();
		});
	}
	
	@JavascriptInterface
	public void Play() {
		DebugLog.d("WebAppInterface_classPlayer.Play()");
		mPlayerActivity.runOnUiThread(() -> {
			if (mPlayerService != null) mPlayerService.play();
		});
	}
	
	@JavascriptInterface
	public void Pause() {
		DebugLog.d("WebAppInterface_classPlayer.Pause()");
		mPlayerActivity.runOnUiThread(() -> {
			if (mPlayerService != null) mPlayerService.pause();
		});
	}
	
	@JavascriptInterface
	public void SetVolume(Integer volume) {
		Toast.makeText(mContext, "volume " + volume, Toast.LENGTH_SHORT).show();
	}
	
	@JavascriptInterface
	public void SeekPercentage(final float pos) {
		DebugLog.d("WebAppInterface_classPlayer.SeekPercentage(" + pos + ")");
		// Negative positions are ignored before any thread hop; zero and above go to the service
		// as given.
		if (pos >= 0) {
			mPlayerActivity.runOnUiThread(() -> {
				if (mPlayerService != null) mPlayerService.seekToPercentage(pos);
			});
		}
	}
	
	@JavascriptInterface
	public void OnStateChanged(boolean playWhenReady, int playbackState) {
	}
	
	@JavascriptInterface
	public void OnIsPlayingChanged(boolean isPlaying) {
	}
	
	@JavascriptInterface
	public void Mute() {
		DebugLog.d("WebAppInterface_classPlayer.Mute()");
	}
	
	@JavascriptInterface
	public void UnMute() {
		DebugLog.d("WebAppInterface_classPlayer.UnMute()");
	}
	
	@JavascriptInterface
	public boolean IsPlaying() throws InterruptedException {

		DebugLog.v("WebAppInterface_classPlayer.isPlaying(): " + isPlaying);
		return isPlaying;
	}
	
	@JavascriptInterface
	public int GetVolume() {
		return 100;
	}
	
	@JavascriptInterface
	public boolean Is() {
		return true;
	}
	
	/**
	 * Blocks the bridge thread for at most 100 ms while the UI thread reads the duration. Integer
	 * division drops the milliseconds, so 125400 ms gives 125.0 seconds. If the service is not
	 * connected, the read throws and is logged, and the previous static value is returned; the
	 * same happens on timeout.
	 */
	@JavascriptInterface
	public float GetDuration() throws InterruptedException {
		final long startTime = System.currentTimeMillis();
		final CountDownLatch latch = new CountDownLatch(1);
		mPlayerActivity.runOnUiThread(() -> {
			try {
				mDuration = mPlayerService.getPlayer().getDuration() / 1000;
			} catch (Exception e) {
				DebugLog.wtf("WebAppInterface_classPlayer.GetDuration() failed", e);
			} finally {
				latch.countDown();
			}
		});
		latch.await(100, TimeUnit.MILLISECONDS);
		DebugLog.v("WebAppInterface_classPlayer.GetDuration() " + mDuration + " / time: " + (System.currentTimeMillis()-startTime));
		return mDuration;
	}
	
	/**
	 * Works like GetDuration but reads the current position, so 9999 ms becomes 9.0.
	 */
	@JavascriptInterface
	public float GetCurrentTime() throws InterruptedException {
		final long startTime = System.currentTimeMillis();
		final CountDownLatch latch = new CountDownLatch(1);
		mPlayerActivity.runOnUiThread(() -> {
			try {
				mCurrentTime = mPlayerService.getPlayer().getCurrentPosition() / 1000;
			} catch (Exception e) {
				DebugLog.wtf("WebAppInterface_classPlayer.GetCurrentTime() failed", e);
			} finally {
				latch.countDown();
			}
		});
		latch.await(100, TimeUnit.MILLISECONDS);
		DebugLog.v("WebAppInterface_classPlayer.GetCurrentTime():" + mCurrentTime + " / time: " + (System.currentTimeMillis()-startTime));
		return mCurrentTime;
	}
	
	@JavascriptInterface
	public float BufferLength() throws InterruptedException {
		// Starts at -1, which is returned when the read fails or the UI thread does not finish
		// within the one-second wait.
		final float[] bufferLength = new float[]{-1};
		final CountDownLatch latch = new CountDownLatch(1);
		mPlayerActivity.runOnUiThread(() -> {
			try {
				final SimpleExoPlayer exoPlayer = mPlayerService.getPlayer();
				// Gives how far the buffer reaches ahead of the playhead, in whole seconds:
				// buffered 30500 ms and position 20000 ms give 10500 / 1000 = 10.
				bufferLength[0] = (exoPlayer.getBufferedPosition() - exoPlayer.getCurrentPosition()) / 1000;
				DebugLog.v("WebAppInterface_classPlayer.BufferLength(): " + bufferLength[0]);
			} catch (Exception e) {
				DebugLog.wtf("WebAppInterface_classPlayer.BufferLength() failed", e);
			} finally {
				latch.countDown();
			}
		});
		latch.await(1, TimeUnit.SECONDS);
		return bufferLength[0];
	}
	
	@JavascriptInterface
	public boolean SetPositionPlayer(int x, int y, int width, int height) {
		mPlayerActivity.runOnUiThread(() -> {
			mPlayerActivity.setPlayerViewPosition(x, y, width, height);
		});
		// Returns true at once, and the view moves later on the UI thread; Size and
		// SetPositionPlayerZ behave the same way.
		return true;
	}

	@JavascriptInterface
	public boolean Size(String size) {
		mPlayerActivity.runOnUiThread(() -> {
			mPlayerActivity.setPlayerViewSize(size);
		});
		return true;
	}
	
	@JavascriptInterface
	public boolean SetPositionPlayerZ(int x, int y, int width, int height, int z, int resizeMode) {
		mPlayerActivity.runOnUiThread(() -> {
			mPlayerActivity.setPositionPlayerZ(x, y, width, height, z, resizeMode);
		});
		return true;
	}

	@JavascriptInterface
	public int GetSizePlayerWidth() {
		// Read directly on the bridge thread, without switching to the UI thread.
		return mPlayerActivity.getSizePlayer().x;
	}

	@JavascriptInterface
	public int GetSizePlayerHeight() {
		return mPlayerActivity.getSizePlayer().y;
	}
	
	@JavascriptInterface
	public long getPlayerCountDown() {
		// These countdown and station calls go to mPlayerService directly on the bridge thread,
		// without a UI-thread hop.
		return mPlayerService.getPlayerCountDown();
	}

	@JavascriptInterface
	public int getCurrentStationId() {
		final Station currentStation = mPlayerService.getCurrentStation();

		if (currentStation != null) {
			return currentStation.getStationId();
		} else {
			// -1 tells the page that the service has no current station.
			return -1;
		}
	}

	@JavascriptInterface
	public void setPlayerCountDown(int seconds) {
		mPlayerService.setPlayerCountDown(seconds);
	}

}
