/*
 * Opens a screen whose only pane is a ProgramTypeFilterFragment. The static call method starts it
 * from any Context, and onCreatePane returns a new fragment each time it is asked.
 */
package cz.alrino.android.tvprogram.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import cz.alrino.android.tvprogram.common.ProjectBaseActivity;
import cz.alrino.android.tvprogram.fragment.ProgramTypeFilterFragment;

public class ProgramTypesListActvity extends ProjectBaseActivity {

	public static void call(Context context) {
		Intent intent = new Intent(context, ProgramTypesListActvity.class);
		context.startActivity(intent);
	}

	@Override
	protected Fragment onCreatePane() {
		return new ProgramTypeFilterFragment();
	}
}
