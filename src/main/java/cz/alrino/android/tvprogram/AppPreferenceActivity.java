/*
 * Settings screen. callActivity starts it, and the base activity hosts the pane returned by
 * onCreatePane, which is a new preference fragment. Each start reports a "/settings" view through
 * AHelper. The action bar shows an up arrow, and no options menu is created.
 */
package cz.alrino.android.tvprogram;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import cz.alrino.android.tvprogram.common.SignProjectBaseActivity;
import cz.alrino.android.tvprogram.fragment.AppPreferenceFragment;

import eu.inmite.android.fw.helper.AHelper;

public class AppPreferenceActivity extends SignProjectBaseActivity {

	private AppPreferenceFragment mPrefFragment;

	public static void callActivity(Context context) {
		Intent intent = new Intent(context, AppPreferenceActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected Fragment onCreatePane() {
		// A new fragment is made on each call, and the field keeps the latest one.
		mPrefFragment = new AppPreferenceFragment();
		return mPrefFragment;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false; // dont create options menu on this activity
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The fragment manager delivers the fragment's own requests to it with their request codes.
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible, including on return from other screens, so
		// every visit is reported.
		AHelper.sendView("/settings");
	}


}
