package cz.alrino.android.tvprogram.common;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.ProgramListActivity;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Constants;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.model.Channel;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.activity.BaseActivity;
import eu.inmite.android.fw.helper.AHelper;
import eu.inmite.android.fw.interfaces.IBackReceiver;
import eu.inmite.android.fw.view.ProgressStatusView;

/**
 * Base of the project's screens. A subclass either sets its own content view or returns a pane
 * from onCreatePane, which is then hosted in R.id.content_frame with the intent as arguments
 * unless it has its own.
 */
public class ProjectBaseActivity extends BaseActivity implements Handler.Callback {

	private ProgressStatusView vProgressView;
	private ProgressBar vWindowProgress;
	private SearchView vSearchView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The font scale index -1 keeps the system scale.
		int fontScale = SL.get(Config.class).getFontScaleIndex();
		if (fontScale > -1) {
			Configuration configuration = getResources().getConfiguration();
			configuration.fontScale = Constants.FONT_SCALE_FACTORS[fontScale];
			getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
		}
		super.onCreate(savedInstanceState);
		Core.getInstance(this);

		Fragment pane = onCreatePane();
		if (pane != null) {
			FrameLayout frame = new FrameLayout(this);
			frame.setId(R.id.content_frame);
			setContentView(frame);
			// After a recreation the fragment manager restores the pane itself. A pane built with
			// its own arguments keeps them.
			if (savedInstanceState == null) {
				if (pane.getArguments() == null) pane.setArguments(intentToFragmentArguments(getIntent()));
				getSupportFragmentManager().beginTransaction().add(R.id.content_frame, pane).commit();
			}
		}
	}

	/**
	 * The single fragment this screen hosts, or null when the subclass sets its content view.
	 */
	protected Fragment onCreatePane() {
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Core hands the activity in front to DataProvider and ProgressSupport.
		Core.getInstance(this);
		// the background update runs more often for a user active in the last days
		SL.get(Config.class).updateLastUserInteraction();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AHelper.activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AHelper.activityStop(this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	public Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	public void replaceFragment(Class<? extends Fragment> fragmentClass, Bundle args, boolean addToBackStack) {
		Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentClass.getName());
		fragment.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	/**
	 * Up navigation: the current fragment first, then the back stack, then this screen if another
	 * one lies below it. False when there is nowhere to go back to.
	 */
	public boolean goToBack() {
		Fragment fragment = getCurrentFragment();
		if (fragment instanceof IBackReceiver && ((IBackReceiver) fragment).onBackPressed(false)) {
			return true;
		}
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
			return true;
		}
		if (!isTaskRoot()) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getCurrentFragment();
		if (fragment instanceof IBackReceiver && ((IBackReceiver) fragment).onBackPressed(true)) {
			return;
		}
		super.onBackPressed();
	}

	public void displayAllFavChannels() {
		ProgramListActivity.callProgramListActivity(this, Channel.FAVORITE_CHANNELS_GROUP_ID);
	}

	public boolean isSearchViewActive() {
		return vSearchView != null && !vSearchView.isIconified();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.project_base_menu, menu);
		return true;
	}

	/**
	 * A search field in the menu filters the current fragment when it listens to queries.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		vSearchView = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getActionView() instanceof SearchView) {
				vSearchView = (SearchView) menu.getItem(i).getActionView();
				if (getCurrentFragment() instanceof SearchView.OnQueryTextListener) {
					vSearchView.setOnQueryTextListener((SearchView.OnQueryTextListener) getCurrentFragment());
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && goToBack()) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//region progress of this screen (an overlay above its content)

	private ProgressStatusView getProgressView() {
		if (vProgressView == null) {
			vProgressView = (ProgressStatusView) getLayoutInflater().inflate(R.layout.view_progress, null);
			addContentView(vProgressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return vProgressView;
	}

	public void showProgress() {
		getProgressView().showProgress();
	}

	public void showProgress(CharSequence message) {
		getProgressView().showProgress(message);
	}

	public void showError(CharSequence message) {
		getProgressView().showError(message, 0);
	}

	public void hideProgress() {
		getProgressView().hideAll();
	}

	/**
	 * Window progress as the platform had it: 0..10000, where 10000 ends and hides it.
	 */
	@Override
	public void setSupportProgress(int progress) {
		if (vWindowProgress == null) {
			vWindowProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
			vWindowProgress.setMax(10000);
			vWindowProgress.setVisibility(android.view.View.GONE);
			addContentView(vWindowProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		}
		vWindowProgress.setProgress(progress);
		if (progress >= 10000) {
			vWindowProgress.setVisibility(android.view.View.GONE);
		}
	}

	@Override
	public void setSupportProgressBarVisibility(boolean visible) {
		setSupportProgress(vWindowProgress == null ? 0 : vWindowProgress.getProgress());
		vWindowProgress.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
	}

	//endregion
}
