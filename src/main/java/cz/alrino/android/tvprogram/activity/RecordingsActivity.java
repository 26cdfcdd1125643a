/*
 * Screen whose pane is a new RecordingsFragment, built on SignProjectBaseActivity rather than the
 * plain base activity.
 */
package cz.alrino.android.tvprogram.activity;

import androidx.fragment.app.Fragment;

import cz.alrino.android.tvprogram.common.SignProjectBaseActivity;
import cz.alrino.android.tvprogram.fragment.RecordingsFragment;

public class RecordingsActivity extends SignProjectBaseActivity {

	@Override
	protected Fragment onCreatePane()
	{
		return new RecordingsFragment();
	}
}
