package cz.alrino.android.tvprogram.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cz.alrino.android.tvprogram.common.SignProjectBaseActivity;

/**
 * Hosts the fragment named in the intent; the other extras become its arguments.
 */
public class HostActivity extends SignProjectBaseActivity {

	private static final String EXTRA_FRAGMENT = "fragmentClass";

	public static void call(Context context, Class<? extends Fragment> fragmentClass) {
		Intent intent = new Intent(context, HostActivity.class);
		intent.putExtra(EXTRA_FRAGMENT, fragmentClass.getName());
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected Fragment onCreatePane() {
		return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), getIntent().getStringExtra(EXTRA_FRAGMENT));
	}
}
