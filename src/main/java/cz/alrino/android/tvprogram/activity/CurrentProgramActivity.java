package cz.alrino.android.tvprogram.activity;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.common.ProjectBaseActivity;
import cz.alrino.android.tvprogram.fragment.CurrentProgramFragment;

/**
 * What is on now on the favourite channels.
 */
public class CurrentProgramActivity extends ProjectBaseActivity {

	public static void call(Context context) {
		context.startActivity(new Intent(context, CurrentProgramActivity.class));
	}

	@Override
	protected Fragment onCreatePane() {
		return new CurrentProgramFragment();
	}

	/**
	 * program_list_menu also holds ProgramListActivity's items: only the fragment's are shown here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.setGroupVisible(R.id.menu_group_program_list, false);
		menu.findItem(R.id.menu_favorites).setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}
}
