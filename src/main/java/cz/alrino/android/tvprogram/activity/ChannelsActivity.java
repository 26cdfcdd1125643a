package cz.alrino.android.tvprogram.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.common.ProjectBaseActivity;
import cz.alrino.android.tvprogram.fragment.ChannelGroupListFragment;
import cz.alrino.android.tvprogram.fragment.ChannelListFragment;

/**
 * Channel groups; a group opens its channel list in place (replaceFragment).
 */
public class ChannelsActivity extends ProjectBaseActivity {

	public static void callListOfFavoriteChannels(Context context) {
		Intent intent = new Intent(context, ChannelsActivity.class);
		intent.putExtra("favorites", true);
		context.startActivity(intent);
	}

	@Override
	protected Fragment onCreatePane() {
		if (getIntent().getBooleanExtra("favorites", false)) {
			return ChannelListFragment.getInstance("fav", getString(R.string.channel_favorites));
		}
		return new ChannelGroupListFragment();
	}
}
