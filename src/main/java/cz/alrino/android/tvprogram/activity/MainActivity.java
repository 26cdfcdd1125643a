package cz.alrino.android.tvprogram.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.fragment.RecordingsFragment;
import cz.alrino.android.tvprogram.model.Channel;

import eu.inmite.android.fw.SL;

/**
 * The launcher. It shows nothing: it opens the screen the intent asks for (widget rows name it in
 * "targetActivityClass", shortcuts link app://listings.example/{target}) or the one the startup
 * mode picks, and finishes.
 */
public class MainActivity extends Activity {

	public static void restartApp(Activity activity) {
		Intent intent = new Intent(activity, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Class<?> targetClass = (Class<?>) intent.getSerializableExtra("targetActivityClass");
		Uri uri = intent.getData();
		DebugLog.d("MainActivity.onCreate() - target: " + targetClass + ", uri: " + uri);

		if (targetClass != null) {
			// same extras and flags, another screen
			Intent target = new Intent(intent);
			target.setClass(this, targetClass);
			target.removeExtra("targetActivityClass");
			startActivity(target);
		} else if (uri != null && "listings.example".equals(uri.getHost()) && uri.getLastPathSegment() != null) {
			openShortcut(uri.getLastPathSegment());
		} else {
			openStartupScreen();
		}
		finish();
	}

	private void openShortcut(String target) {
		switch (target) {
			case "now":
				CurrentProgramActivity.call(this);
				break;
			case "program-list-favorite":
				Intent intent = ProgramListActivity.getCallIntent(this, Channel.FAVORITE_CHANNELS_GROUP_ID);
				intent.putExtra("favorited", true);
				startActivity(intent);
				break;
			case "recordings":
				HostActivity.call(this, RecordingsFragment.class);
				break;
			default: // "program"
				startActivity(ProgramListActivity.getCallIntent(this, Channel.FAVORITE_CHANNELS_GROUP_ID));
		}
	}

	private void openStartupScreen() {
		Config config = SL.get(Config.class);
		if (config.isStartupModeCurrentProgram()) {
			CurrentProgramActivity.call(this);
		} else if ("fav".equals(config.getStartupMode())) {
			if (config.isGridLastUsed()) {
				GridActvity.call(this);
			} else {
				startActivity(ProgramListActivity.getCallIntent(this, Channel.FAVORITE_CHANNELS_GROUP_ID));
			}
		} else {
			// "last": with no channel given the list opens the last channel
			startActivity(new Intent(this, ProgramListActivity.class));
		}
	}
}
