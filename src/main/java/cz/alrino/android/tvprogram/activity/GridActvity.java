package cz.alrino.android.tvprogram.activity;

import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import androidx.fragment.app.Fragment;

import cz.alrino.android.tvprogram.common.SignProjectBaseActivity;
import cz.alrino.android.tvprogram.fragment.GridFragment;

/**
 * The programme grid (GridFragment). Its context menu signs in, hence the sign-in base.
 */
public class GridActvity extends SignProjectBaseActivity {

	public static void call(Context context) {
		context.startActivity(new Intent(context, GridActvity.class));
	}

	/**
	 * GridFragment reads "dayOffset" and "startTime" (absolute ms; now when absent).
	 */
	public static void call(Context context, int dayOffset, Time startTime) {
		Intent intent = new Intent(context, GridActvity.class);
		intent.putExtra("dayOffset", dayOffset);
		if (startTime != null) {
			intent.putExtra("startTime", startTime.toMillis(false));
		}
		context.startActivity(intent);
	}

	@Override
	protected Fragment onCreatePane() {
		return new GridFragment();
	}
}
