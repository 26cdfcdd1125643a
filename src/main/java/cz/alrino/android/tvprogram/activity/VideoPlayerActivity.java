/*
 * Plays one video URL full screen with an optional subtitle track, and can report the stopping
 * position back to the caller. onCreate wires the player and controller and seeks to the restored
 * or requested start. When a subtitle URL is given, it hands subtitle loading to SubtitlesDownload
 * instead of starting playback itself. On each play event a background thread polls the player
 * position every 100 ms, finds the cue that covers it, and posts the cue text to handler, which
 * sets the overlay TextView on the main thread. isPlaying keeps that loop running; onPause clears
 * it and joins the thread, and onResume starts playback again.
 */
package cz.alrino.android.tvprogram.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evernote.android.state.State;
import com.evernote.android.state.StateSaver;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.common.ProjectBaseActivity;
import cz.alrino.android.tvprogram.video.MyMediaController;
import cz.alrino.android.tvprogram.video.MyPlayer;
import cz.alrino.android.tvprogram.video.SubtitlesDownload;
import cz.alrino.android.tvprogram.video.xml.Subtitles;

public class VideoPlayerActivity extends ProjectBaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private MyPlayer videoView;
	private MyMediaController mediaController;
	/**
	 * Loaded subtitle cues, set through setSubtitles; the subtitle thread loops only while this is
	 * non-null.
	 */
	private Subtitles subtitles;
	private String urlSubs;
	
	private TextView sub;
	/**
	 * Taken from the optional "stored" extra and passed on to SubtitlesDownload.
	 */
	private boolean stored;

	/**
	 * Position in ms captured by onPause and kept across recreation by the state saver; a positive
	 * value is a pending seek that the next onPlay applies once and then resets to 0.
	 */
	@State
	int mPlayVideoPositionInMs;
	/**
	 * Set by onPause so that onResume restarts playback only after a pause, not on the first
	 * resume after creation.
	 */
	private boolean mPaused;
	private ProgressBar progress;
	/**
	 * Loop condition of the subtitle thread, written by the play/pause listener and by onPause.
	 */
	private boolean isPlaying;
	private Thread subThread;
	private SharedPreferences sharedPrefs;

	/**
	 * Only videoUrl and subsUrl are set here, and a null subsUrl means no subtitles. The optional
	 * extras read elsewhere (stored, startPositionInS, recordingId) have to be added to the
	 * returned intent when they are needed.
	 */
	public static Intent createIntent(Activity activity, String url, String urlSubs) {
		Intent intent = new Intent(activity, VideoPlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("videoUrl", url);
		bundle.putString("subsUrl", urlSubs);
		intent.putExtras(bundle);

		return intent;
	}

	public static void call(Activity activity, String url, String urlSubs) {
		Intent intent = createIntent( activity, url, urlSubs );
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DebugLog.d("VideoPlayerActivity.onCreate()");

		setContentView(R.layout.player);

		// Restoring before the seek below lets a saved position take precedence over the requested
		// start.
		StateSaver.restoreInstanceState(this, savedInstanceState);

		sub = (TextView)findViewById(R.id.sub);
		sub.setTextColor(Color.WHITE);
		sub.setShadowLayer(1, 2, 2, Color.BLACK);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		progress = (ProgressBar)findViewById(R.id.progress);
		videoView = (MyPlayer)findViewById(R.id.VideoView);

		// Assumes the intent has extras, as createIntent always adds them.
		Bundle bundle = getIntent().getExtras();
		urlSubs = bundle.getString("subsUrl");
		stored = bundle.getBoolean("stored", false);
		Uri uri = Uri.parse(bundle.getString("videoUrl"));

		mediaController = new MyMediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);

		videoView.setVideoURI(uri);
		videoView.setOnCompletionListener(this);
		videoView.requestFocus();
		// resume from the restored position, otherwise from the requested start position
		if( mPlayVideoPositionInMs > 0 ) {
			videoView.seekTo(mPlayVideoPositionInMs);
		} else {
			// The start extra is in seconds; for example, startPositionInS 90 becomes
			// seekTo(90000).
			videoView.seekTo(bundle.getInt("startPositionInS", 0) * 1000);
		}

		videoView.setPlayPauseListener(new MyPlayer.PlayPauseListener() {

			public void onStop() {
				isPlaying = false;
			}

			public void onSeek() {
			}

			public void onPlay() {
				if (videoView.isPlaying()) {
	                progress.setVisibility(View.GONE);
	            }
				// Reapplies the position saved by onPause once, on the next play event.
				if( mPlayVideoPositionInMs > 0 ) {
					videoView.seekTo(mPlayVideoPositionInMs);
					mPlayVideoPositionInMs = 0;
				}
				isPlaying = true;

	            // Only one subtitle thread runs at a time. Once its loop has ended (paused or
	            // stopped), the next play event starts a fresh one.
	            if (subThread == null || !subThread.isAlive())
	            {
	            	//start subtitle thread
	            	subThread = new Thread(() -> {
	            		boolean subFound;
	            		Bundle b = new Bundle();

	            		DebugLog.d("VideoPlayerActivity - subtitle thread started, subtitles: " + subtitles);

	            		// The thread exits at once if subtitles are still null when playback
	            		// starts, so cues loaded later appear only after another play event starts
	            		// a new thread.
	            		while (isPlaying && urlSubs != null && subtitles != null) {
	            			subFound = false;

	            			// Linear scan over the cues, where cue i covers [start, start +
	            			// length). For example, start 5000 and length 2000 show the text from
	            			// 5000 up to 6999 ms, and the first matching cue wins.
	            			for (int i = 0; i < subtitles.getText().size(); i++) {
	            				if (videoView.getCurrentPosition() >= subtitles.getStartMilis().get(i)
	            					&& videoView.getCurrentPosition() < subtitles.getStartMilis().get(i) + subtitles.getLengthMilis().get(i)) {
	            					//subFound, display it
	            					subFound = true;

	            					b = new Bundle();
	            					b.putString("subKey", subtitles.getText().get(i));

	            					Message msg = new Message();
	            					msg.setData(b);

	            					// The TextView must not be touched from this thread, so the
	            					// text goes through handler to the main thread.
	            					handler.sendMessage(msg);
	            					break;
	            				}
	            			}
	            			//subtitle not found, delete old subtitle
	            			if (!subFound) {
	            				b = new Bundle();
	            				b.putString("subKey", "");

	            				Message msg = new Message();
	            				msg.setData(b);

	            				handler.sendMessage(msg);
	            			}
	            			try {
	            				Thread.sleep(100);
	            			} catch (InterruptedException ignored) {}
	            		}
	            	});
	            	subThread.start();
	            }
			}

			public void onPause() {
				isPlaying = false;
			}
		});

		// With subtitles pending, playback is not started here.
		if (urlSubs != null) {
			new SubtitlesDownload(this, stored).execute();
		} else {
			videoView.start();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Full-screen flags are reapplied each time the window regains focus.
		if (hasFocus)
		{
			enableFullScreen();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		mPaused = true;
		// Captured before pausing so that the next onPlay, or the saved state, can resume here.
		mPlayVideoPositionInMs = videoView.getCurrentPosition();
		videoView.pause();

		// Clearing isPlaying ends the loop. join then blocks the main thread for up to one 100 ms
		// sleep while the thread finishes.
		if (subThread != null)
		{
			isPlaying = false;
			try
			{
				subThread.join();
				subThread = null;
			}
			catch (InterruptedException ignored)
			{
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if( mPaused ) {
			videoView.start();
			mPaused = false;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// Duration is in ms and the result is in seconds; for example, 5400000 gives 5400.
		setResultData(mp.getDuration() / 1000);
		finish();
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra)
	{
		Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
		finish();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports the current position in seconds through setResultData before closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DebugLog.d("VideoPlayerActivity.onKeyDown() - " + (videoView.getCurrentPosition() / 1000));
			setResultData(videoView.getCurrentPosition() / 1000);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created while the activity is being constructed, so it is bound to the main looper and runs
	 * handleMessage there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String subText = msg.getData().getString("subKey");
			sub.setText(subText);
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		StateSaver.saveInstanceState(this, outState);
	}

	private void enableFullScreen()
	{
		int uiOpt = getWindow().getDecorView().getSystemUiVisibility();
		// Hides the navigation and status bars; IMMERSIVE_STICKY makes bars that are swiped in
		// hide again by themselves.
		uiOpt = uiOpt | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		uiOpt = uiOpt | View.SYSTEM_UI_FLAG_FULLSCREEN;
		uiOpt = uiOpt | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		getWindow().getDecorView().setSystemUiVisibility(uiOpt);
	}

	/**
	 * Sets a result only when the activity was launched with a recordingId. The result code is the
	 * recording id itself, and the data carries the position in seconds; without that extra, no
	 * result is set.
	 */
	public void setResultData(int position)
	{
		if (getIntent().hasExtra("recordingId"))
		{
			int id = getIntent().getIntExtra("recordingId", 0);
			Intent data = new Intent("cz.alrino.tvprogram.RECORDING_SAVE_POS");
			data.putExtra("position", position);
			
			setResult(id, data);
		} 
	}
	
	public String getSubsUrl()
	{
		return urlSubs;
	}

	/**
	 * A running subtitle thread reads this field on every tick, but a thread that has already
	 * exited because it was null will not see it.
	 */
	public void setSubtitles(Subtitles subtitles)
	{
		DebugLog.v("VideoPlayerActivity.setSubtitles(" + subtitles + ")");
		this.subtitles = subtitles;
	}

	public ProgressBar getProgress()
	{
		return progress;
	}

	public MyPlayer getVideoView() {
		return videoView;
	}
}
