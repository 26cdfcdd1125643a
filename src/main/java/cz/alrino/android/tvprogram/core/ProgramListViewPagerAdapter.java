/*
 * Supplies one ProgramListFragment per program day to a ViewPager. Each page gets a copy of the
 * extras bundle plus its position, and both the page count and the page titles are shifted by the
 * config's minimum day program offset, so page 0 is the earliest day.
 */
package cz.alrino.android.tvprogram.core;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.fragment.ProgramListFragment;

import eu.inmite.android.fw.SL;

public class ProgramListViewPagerAdapter extends FragmentPagerAdapter {
	private Bundle mBundle;

	public ProgramListViewPagerAdapter(final FragmentManager mgr, final Bundle extras ) {
		super(mgr);
		mBundle = extras;
	}

	//---------------------------------------------------------------------------
	// Fragment Part
	//---------------------------------------------------------------------------
	@Override
	public Fragment getItem(int position) {
		DebugLog.w( "ProgramListViewPagerAdapter.getWrappedItem(" + position + ")");

		final ProgramListFragment fragment = new ProgramListFragment();
		Bundle args = null;
		if (fragment.getArguments() != null) {
			args = fragment.getArguments();
		} else {
			args = new Bundle();
		}

		// The shared extras are copied into each fragment's own bundle, and position is written
		// after them, so it is set even when the extras contain a "position" key.
		args.putAll(mBundle);
		args.putInt("position", position );
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		// The last page always has offset 14; with a minimum offset of -2 there are 17 pages,
		// covering offsets -2 to 14.
		return 15 - SL.get(Config.class).getMinDayProgramOffset();
	}

	@Override
	public void startUpdate(final ViewGroup container) {
		super.startUpdate(container);
	}

	// for displaying in viewpager tab strip
	@Override
	public CharSequence getPageTitle(int position) {
		// Position 0 maps to the minimum offset, so with a minimum of -2 the first title is the
		// day before yesterday.
		return DateTimeUtil.getHumanReadableDate(position + SL.get(Config.class).getMinDayProgramOffset());
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		super.destroyItem(container, position, object);
		DebugLog.v("ProgramListViewPagerAdapter.destroyItem(" + position + "," + object + ")");
	}
}
