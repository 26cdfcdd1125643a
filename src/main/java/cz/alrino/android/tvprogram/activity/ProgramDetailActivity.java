package cz.alrino.android.tvprogram.activity;

import android.content.Context;
import android.content.Intent;

import cz.alrino.android.tvprogram.common.SignProjectBaseActivity;
import cz.alrino.android.tvprogram.model.Program;

/**
 * Detail of one programme, given by its channel and start ("channel", "start" in ms).
 */
public class ProgramDetailActivity extends SignProjectBaseActivity {

	public static Intent getProgramDetailActivityIntent(Context context, Program program) {
		return getCallIntent(context, program.getChannelId(), program.getStartInMillis());
	}

	public static void callProgramDetailActivity(Context context, Program program) {
		if (program != null) {
			context.startActivity(getProgramDetailActivityIntent(context, program));
		}
	}

	public static void callProgramDetailActivity(Context context, int channelId, long startMillis) {
		context.startActivity(getCallIntent(context, channelId, startMillis));
	}

	private static Intent getCallIntent(Context context, int channelId, long startMillis) {
		Intent intent = new Intent(context, ProgramDetailActivity.class);
		intent.putExtra("channel", channelId);
		intent.putExtra("start", startMillis);
		return intent;
	}
}
