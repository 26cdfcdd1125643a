/*
 * Gives the page's JavaScript access to system functions of the player activity. These cover
 * closing it, stream volume and mute, a hashed device id, changing the login token, keeping the
 * screen on, orientation, refresh rate and picture-in-picture state. The other direction comes
 * from EventBus: skip, PiP-close, play and pause events become calls on the page's classSystem
 * object. Most bridge methods act at once on the calling thread; keepScreenOn is the one that hops
 * to the UI thread.
 */
package cz.zaltarex.lepsitv.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.zaltarex.lepsitv.PlayerActivity;
import cz.zaltarex.lepsitv.event.PlayerPauseEvent;
import cz.zaltarex.lepsitv.event.PlayerPipCloseEvent;
import cz.zaltarex.lepsitv.event.PlayerPlayEvent;
import cz.zaltarex.lepsitv.event.PlayerSkipToNextEvent;
import cz.zaltarex.lepsitv.event.PlayerSkipToPreviousEvent;
import cz.zaltarex.lepsitv.utils.DeviceUtils;

import eu.inmite.android.fw.SL;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * JavaScript bridge for system functions, which also forwards EventBus player events into the
 * page. The constructor registers this instance with the default EventBus until the activity is
 * destroyed.
 */
public class WebAppInterface_classSystem {

	private final PlayerActivity mPlayerActivity;
	
	/**
	 * Volume saved by VolumeSetMute(true) and restored by VolumeSetMute(false); it starts at 0.
	 */
	int lastvolume = 0;

	public WebAppInterface_classSystem(PlayerActivity playerActivity) {
		this.mPlayerActivity = playerActivity;
		EventBus.getDefault().register(this);
		playerActivity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
			@Override
			public void onDestroy(@NonNull LifecycleOwner owner) {
				EventBus.getDefault().unregister(WebAppInterface_classSystem.this);
			}
		});
	}

	@JavascriptInterface
	public void UpdateAPK() {
	}

	@JavascriptInterface
	public void Exit() {
		DebugLog.d("Exit");
		// Finishes with RESULT_CANCELED and hands back the intent the activity was started with.
		mPlayerActivity.setResult(Activity.RESULT_CANCELED, mPlayerActivity.getIntent());
		mPlayerActivity.finish();
	}

	@JavascriptInterface
	public void BackToExit() {
		DebugLog.d("WebAppInterface_classSystem.BackToExit");
		Exit();
	}
	
	@JavascriptInterface
	public String GetVerzeAPK() {
		return "1.1.21";
	}

	@JavascriptInterface
	public int VolumeGet() {
		final AudioManager audioManager = (AudioManager) mPlayerActivity.getSystemService(Context.AUDIO_SERVICE);
		DebugLog.d("VolumeGet " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@JavascriptInterface
	public void VolumeSet(int volume) {
		final AudioManager audioManager = (AudioManager) mPlayerActivity.getSystemService(Context.AUDIO_SERVICE);
		// Flags 0 changes the music stream without showing the system volume UI. The volume is
		// given in the stream's own steps, up to VolumeGetMax.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		DebugLog.d("VolumeSet " + volume);
	}

	@JavascriptInterface
	public String Indetification() {
		// The device identification is MD5-hashed to hex and then URI-encoded for the page.
		return Uri.encode(md5(DeviceUtils.getDeviceIdentification(mPlayerActivity.getApplicationContext())));
	}
	
	@JavascriptInterface
	public void ChangeUserKey(final String token) {
		DebugLog.d("WebAppInterface_classSystem.ChangeUserKey()");
		// The token is saved before channels are refreshed, so both refreshes see the new key.
		SL.get(Config.class).setLoginToken(token);
		// The channel refresh is queued on the AsyncTask pool and also run again on the bridge
		// thread itself, which blocks this call until it ends.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(Core::forceUpdateChannels);
		Core.forceUpdateChannels();
	}
	
	@JavascriptInterface
	public void keepScreenOn(final boolean screenOn) {
		DebugLog.d("WebAppInterface_classSystem.keepScreenOn(" + screenOn + ")");
		// The window flag is changed on the UI thread, so this call returns before the flag takes
		// effect.
		mPlayerActivity.runOnUiThread(() -> {
			if (screenOn) {
				mPlayerActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				mPlayerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	private String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			// getBytes uses the platform default charset, so the hash depends on how the
			// identification is encoded on that device.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (int aMessageDigest : messageDigest) {
				// toHexString does not pad, so a byte below 0x10 adds only one digit: byte 0x0a
				// gives a, not 0a, and the result can be shorter than 32 characters.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when no MD5 provider is available.
		return "";
	}

	@JavascriptInterface
	public void VolumeSetMute(boolean mute) {
		DebugLog.d("VolumeSetMute " + (mute?"1":"0"));
		final AudioManager audioManager = (AudioManager) mPlayerActivity.getSystemService(Context.AUDIO_SERVICE);
		if (mute) {
			// Example: at volume 7, mute saves 7 and sets 0, and unmute sets 7 again.
			lastvolume = VolumeGet();
			VolumeSet(0);
		} else {
			// A saved 0, from muting while already silent or from unmuting without a prior mute,
			// becomes 1, so unmuting asks for at least volume 1.
			if (lastvolume == 0) {
				lastvolume = 1;
			}
			VolumeSet(lastvolume);
		}
	}

	@JavascriptInterface
	public int VolumeGetMax() {
		final AudioManager audioManager = (AudioManager) mPlayerActivity.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	@JavascriptInterface
	public void SyncCookie() {
		CookieManager.getInstance().flush();
	}

	@JavascriptInterface
	public boolean Market(String id) {
		try {
			// id is appended unencoded as the package id. Returns false when no installed app
			// handles the market: scheme.
			mPlayerActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
		} catch (ActivityNotFoundException anfe) {
			return false;

		}
		return true;
	}

	@JavascriptInterface
	public float GetRefreshRate() {
		try {
			final Display display = ((WindowManager)mPlayerActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Refresh rate of the default display, in frames per second.
			return display.getRefreshRate();
		} catch (ActivityNotFoundException anfe) {
			return 0;
		}
	}

	@JavascriptInterface
	public boolean IsPip() {
		DebugLog.d("WebAppInterface_classSystem.IsPip()");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Picture-in-picture exists from API 26; older devices always report false.
			return mPlayerActivity.isInPictureInPictureMode();
		}
		return false;
	}

	@JavascriptInterface
	public boolean GetSettingAccelerometerRotation() {
		DebugLog.d("WebAppInterface_classSystem.GetSettingAccelerometerRotation()");
		// True only when the system auto-rotate setting is 1; a missing setting counts as 0.
		return Settings.System.getInt(mPlayerActivity.getApplicationContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@JavascriptInterface
	public void SetScreenOrientationSensor(final String orientation) {
		DebugLog.d("WebAppInterface_classSystem.SetScreenOrientationSensor(" + orientation + ")");
		// A null orientation throws NullPointerException. Any string other than landscape or
		// portrait unlocks the activity to the full set of orientations the user allows.
		if (orientation.equals("landscape")) {
			mPlayerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			DebugLog.d("WebAppInterface_classSystem - SCREEN_ORIENTATION_SENSOR_LANDSCAPE");
		} else if (orientation.equals("portrait")) {
			mPlayerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
			DebugLog.d("WebAppInterface_classSystem - SCREEN_ORIENTATION_USER_PORTRAIT");
		} else {
			mPlayerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
			DebugLog.d("WebAppInterface_classSystem - SCREEN_ORIENTATION_FULL_USER");
		}
	}

	@JavascriptInterface
	public String GetScreenOrientationSensor() {
		DebugLog.d("WebAppInterface_classSystem.GetScreenOrientationSensor()");
		// Only the two locked modes map back to names. FULL_USER and every other requested
		// orientation give an empty string, so setting an unknown value and reading it back does
		// not return that value.
		if (mPlayerActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			return "landscape";
		} else if (mPlayerActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) {
			return "portrait";
		} else {
			return "";
		}
	}

	@JavascriptInterface
	public void SwitchPlayer(String player) {
	}

	/**
	 * With EventBus's default thread mode these handlers run on the posting thread. The skip
	 * events call the page's classSystem.NextPorad and PrevPorad, and their result callbacks only
	 * log.
	 */
	@Subscribe
	public void onPlayerSkipToNextEvent(final PlayerSkipToNextEvent event) {
		DebugLog.d("WebAppInterface_classSystem.onPlayerSkipToNextEvent()");
		mPlayerActivity.evaluateJavascript("classSystem.NextPorad()", jsResult -> {
			DebugLog.d("classSystem.NextPorad()");
		});
	}

	@Subscribe
	public void onPlayerSkipToPreviousEvent(final PlayerSkipToPreviousEvent event) {
		DebugLog.d("WebAppInterface_classSystem.onPlayerSkipToPreviousEvent()");
		mPlayerActivity.evaluateJavascript("classSystem.PrevPorad()", jsResult -> {
			DebugLog.d("classSystem.PrevPorad()");
		});
	}

	@Subscribe
	public void onPlayerPipCloseEvent(final PlayerPipCloseEvent event) {
		DebugLog.d("WebAppInterface_classSystem.PipClose(" + event.isForceClose() + ")");
		// The force-close flag is written into the script as the text true or false.
		mPlayerActivity.evaluateJavascript("classSystem.PipClose(" + event.isForceClose() + ")", jsResult -> {
			DebugLog.d("classSystem.PipClose(" + event.isForceClose() + ")");
		});
	}

	@Subscribe
	public void onPlayerPlayEvent(final PlayerPlayEvent event) {
		// Play and pause are forwarded only while the activity is in picture-in-picture, which
		// needs API 26; in any other case the event is ignored here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (mPlayerActivity.isInPictureInPictureMode()) {
				DebugLog.d("WebAppInterface_classSystem.PipPlay()");
				mPlayerActivity.evaluateJavascript("classSystem.PipPlay()", jsResult -> {
					DebugLog.d("classSystem.PipPlay()");
				});
			}
		}
	}

	@Subscribe
	public void onPlayerPauseEvent(final PlayerPauseEvent event) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (mPlayerActivity.isInPictureInPictureMode()) {
				DebugLog.d("WebAppInterface_classSystem.PipPause()");
				mPlayerActivity.evaluateJavascript("classSystem.PipPause()", jsResult -> {
					DebugLog.d("classSystem.PipPause()");
				});
			}
		}
	}
}
