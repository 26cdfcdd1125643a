/*
 * Shows the TV programme of one channel, or of the favourite-channel group, as a pager of days
 * with swipeable date tabs. Static helpers build the intent extras ("channel", "mDayOffset",
 * optional "mStartTime", "nogrid"), which onCreate reads to choose the first page and the start
 * time; a page index equals the day offset minus Config's minimum day offset. Day fragments join
 * through registerFragment, and the activity fans calls such as showProgram, moveToTime and
 * loadIfEmpty out to that list. Loading waits until paging is idle: idle scrolls and window focus
 * send msg_load_when_idle through GlobalHandlerService, and handleMessage answers by calling
 * loadProgramsIfEmpty. A start time reported by one fragment is passed on to the others after a
 * 200 ms debounce, and resuming more than five minutes after onStop resets the list to today.
 */
package cz.alrino.android.tvprogram.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.viewpager.extensions.SwipeyTabButton;
import com.astuetz.viewpager.extensions.SwipeyTabsView;
import com.astuetz.viewpager.extensions.TabsAdapter;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.AppPreferenceActivity;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.common.SignProjectBaseActivity;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.DateTimeUtil;
import cz.alrino.android.tvprogram.core.ProgramListViewPagerAdapter;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.fragment.ProgramListFragment;
import cz.alrino.android.tvprogram.fragment.RecordingsFragment;
import cz.alrino.android.tvprogram.helpers.LepsiTVPlayerSupport;
import cz.alrino.android.tvprogram.model.Channel;
import cz.alrino.android.tvprogram.service.RemoteConfig;
import cz.alrino.android.util.ActionbarUtils;
import cz.alrino.android.util.AndroidUtil;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.activity.BaseActivity;
import eu.inmite.android.fw.helper.AHelper;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ProgramListActivity extends SignProjectBaseActivity {

	private Core mCore;

	/**
	 * Five minutes in milliseconds (300000). onResume resets to today once lastUseTime plus this
	 * lies in the past.
	 */
	public static final int RESET_TIME = (int) TimeUnit.MINUTES.toMillis(5);
	
	/**
	 * Points back at this activity so the anonymous tab adapter and the dip conversion can use it
	 * as their Context.
	 */
	private ProgramListActivity mActivity;


	/**
	 * Set from the "nogrid" extra. It hides the grid and favourite-programme menu items, forces
	 * the favourites subtitle and skips the setGridLastUsed(false) call in onCreate.
	 */
	private boolean mNoGridInMenu;

	/**
	 * Opens today (day offset 0); a start time of -1 adds no "mStartTime" extra.
	 */
	public static void callProgramListActivity(final Context context, final int channelId) {
		callProgramListActivity(context, channelId, 0, -1);
	}

	/**
	 * Turns a calendar date into a day offset from today; date must not be null. When the current
	 * hour is below 5, the offset from DateTimeUtil is raised by one, so a computed 0 becomes 1.
	 */
	public static void callProgramListActivity(final Context context, final int channelId,
                                               final Date date, long startTime) {
		Time timeForFavorithCallWithFixedDay = new Time();
		timeForFavorithCallWithFixedDay.set(date.getTime());
		int dayOffset = DateTimeUtil.getOffsetFromTodayInDays(timeForFavorithCallWithFixedDay);

		Time now = new Time();
		now.setToNow();
		if (now.hour < 5) {
			dayOffset++;
		}

		Intent programListintent = getCallIntent(context, channelId, dayOffset, startTime);
		context.startActivity(programListintent);
	}

	public static void callProgramListActivity(final Context context, final int channelId,
                                               int dayOffset, long startTime) {
		Intent programListintent = getCallIntent(context, channelId, dayOffset, startTime);
		context.startActivity(programListintent);
	}

	/**
	 * The "nogrid" extra is added only when true; if it is absent, onCreate reads false.
	 */
	public static void callProgramListActivity(final Context context, final int channelId,
                                               int dayOffset, long startTime, boolean noGrid) {
		Intent programListintent = getCallIntent(context, channelId, dayOffset, startTime);
		if (noGrid) {
			programListintent.putExtra("nogrid", true);
		}
		context.startActivity(programListintent);
	}

	/**
	 * Sets no "mDayOffset", so getRequiredInitialPosition falls back to 0 and opens today's page.
	 */
	public static Intent getCallIntent(final Context context, final int channelId) {
		final Intent programListintent = new Intent(context, ProgramListActivity.class);
		programListintent.putExtra("channel", channelId);
		return programListintent;
	}

	/**
	 * The start time is added only when positive, so 0 or -1 leave mStartTime null in the new
	 * activity.
	 */
	public static Intent getCallIntent(final Context context, final int channelId, final int dayOffset, long startTime) {
		final Intent programListintent = new Intent(context, ProgramListActivity.class);
		programListintent.putExtra("channel", channelId);
		programListintent.putExtra("mDayOffset", dayOffset);
		if (startTime > 0) {
			programListintent.putExtra("mStartTime", startTime);
		}
		return programListintent;
	}

	private SwipeyTabsView mSwipeyTabs;

	
	private ViewPager mViewPager;

	/**
	 * Start time shared across the day pages; null means no time was chosen. It is set by the
	 * intent, updateStartTime, moveToTime and the go-to-now menu item, and cleared by
	 * resetToDefault and resetStartTime.
	 */
	private Time mStartTime;
	/**
	 * Day offset of the page that reported mStartTime; the debounced runnable passes it to the
	 * other fragments.
	 */
	private int mStartTimeDayOffset;

	/**
	 * Copy of the start time from the intent. This class never changes it after onCreate.
	 */
	private Time mStartTimeFromIntent;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without "nogrid", opening the list also records in Config that the grid was not the last
		// view used.
		mNoGridInMenu = getIntent() != null && getIntent().getBooleanExtra("nogrid", false);

		mActivity = this;

		mCore = Core.getInstance(this);

		if (!mNoGridInMenu) {
			mCore.getConfig().setGridLastUsed(false);
		}

		DebugLog.d("ProgramList onCreate call");

		// Registers this activity with the global handler, which delivers msg_load_when_idle,
		// msg_connection_available and msgRefreshView to handleMessage.
		SL.get(getApplicationContext(), GlobalHandlerService.class).addListener(this);

		if (savedInstanceState != null) {
			// Restore activity state after activity destruction - tablet rotation for example
			lastUseTime = savedInstanceState.getLong("lastUseTime");
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.app_title);
			fillSubtitle();
		}
		
		// The extra holds epoch milliseconds. A separate copy is kept so later changes to
		// mStartTime leave the intent value unchanged.
		if (getIntent().hasExtra("mStartTime")) {
			mStartTime = new Time();
			mStartTime.set(getIntent().getExtras().getLong("mStartTime"));
			mStartTimeFromIntent = new Time(mStartTime);
		}
		
		setContentView(R.layout.activity_program_list);
		
		setupActionbarTitleClickListener();
		
		mViewPager = (ViewPager) findViewById(R.id.pager);

		mSwipeyTabs = (SwipeyTabsView) findViewById(R.id.swipey_tabs);

		// Example: with a minimum offset of -1 and "mDayOffset" 0, the pager opens at page 1.
		int reqPos = getRequiredInitialPosition();
		mViewPager.setAdapter(new ProgramListViewPagerAdapter(getSupportFragmentManager(), BaseActivity.intentToFragmentArguments(getIntent())));
		// Keeps up to three pages on each side of the current one alive, so their fragments stay
		// registered while the user swipes.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setCurrentItem(reqPos);
		mViewPager.setPageMargin(AndroidUtil.convertDip2Pixels(mActivity, 10));
		try {
			mViewPager.setPageMarginDrawable(R.drawable.divider_page_view);
		} catch (Exception e) {
			DebugLog.wtf("Load R.drawable.divider_page_view failed. Why?", e);
		}

		// A click on the centre tab opens dialog 1, the date list built in onCreateDialog.
		mSwipeyTabs.setOnCenterItemClickListener(new SwipeyTabsView.OnCenterItemClickListener() {
			@Override
			public void onCenterItemClick(int position) {
				AHelper.sendEvent("click", "ProgramList/chooseDate", null, null);
				showDialog(1);
			}
		});
		mSwipeyTabs.setViewPager(mViewPager);

		mSwipeyTabs.setAdapter(new TabsAdapter() {
			@Override
			public View getView(int position) {
				SwipeyTabButton tab = (SwipeyTabButton) LayoutInflater.from(mActivity).inflate(R.layout.tab_swipey, null);
				tab.setText(mViewPager.getAdapter().getPageTitle(position));

				return tab;
			}
		});

		// Loading waits until the pager is idle. An idle state schedules the load 300 ms later,
		// and dragging or settling cancels any pending load, so fast swipes through several days
		// do not start loads for pages passed on the way.
		ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {			
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					callDelayedLoad();
				} else {
					callDelayedLoadStop();
				}

				DebugLog.i("onPageScrollStateChanged: " + state);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
			}
		};
		mSwipeyTabs.setOnPageChangeListener(listener);
	}

	/**
	 * Sets the subtitle to the favourites title or the channel name, plus a scissors mark when a
	 * programme-type filter is active. For the favourites group with channels loaded but no
	 * favourite channel, it opens ChannelsActivity instead. Any exception, including database
	 * failures, is only logged.
	 */
	private void fillSubtitle() {
		try {
			Integer channelId = getChannelId();
			String filter = "";
			if (!SL.get(Config.class).getProgramTypeFilterSet().isEmpty()) {
				filter = "  \u2702"; // signal the activity is filtered (scissors)
			}
			if (Channel.FAVORITE_CHANNELS_GROUP_ID.equals(channelId)) {
				getSupportActionBar().setSubtitle(getString(R.string.program_fav_title) + filter);				
				
				// The nogrid or favourites-only subtitle replaces the one just set, and the filter
				// mark is dropped.
				if (mNoGridInMenu || isFavOnlyProgramsDisplayRequested()) {
					getSupportActionBar().setSubtitle(R.string.menu_favProgram);
				}
				
				if(mCore.getDbHelper().isChannelsLoaded() && !mCore.getDbHelper().hasAnyFavoriteChannel()) {
					DebugLog.d("ProgramList.showProgram() - switch to channel list because no favorites yet");
					Intent intent = new Intent();
					intent.setClass(this, ChannelsActivity.class);
					startActivity(intent);
				}
			} else if (channelId > 0) {
				final String finalFilter = filter;
				// The name arrives asynchronously, so the subtitle stays empty until the callback
				// runs.
				mCore.getDbHelper().loadChannelInfo(channelId, new DbHelper.OnChannelInfoCallback() {					
					@Override
					public void onChannelInfoLoaded(Channel channel) {
						getSupportActionBar().setSubtitle(channel.getName() + finalFilter);
					}
				});
			}
		} catch (Exception e) {
			DebugLog.wtf("ProgramListActivity.onCreate() - db operation failed", e);
		}
	}

	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Gaining focus sends the load message at once, not delayed, so pages that are already
		// visible start loading.
		if (hasFocus) {
			// delayed load message
			SL.get(getApplicationContext(), GlobalHandlerService.class).sendEmptyMessage(R.id.msg_load_when_idle);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	
	/**
	 * Counts checkIfRoot runs. The first series posts rechecks at 0, 100, … 900 ms, and the chain
	 * stops when the counter reaches 10. The counter is never reset, so later resumes do one check
	 * and post a single recheck that does nothing.
	 */
	private int mRootCheckCounter;
	
	private void checkIfRoot() {
		try {
			DebugLog.d(getClass().getSimpleName() + ".checkIfRoot(), backstack:" +
					getSupportFragmentManager().getBackStackEntryCount() + ", root: " + isTaskRoot());
			// The up arrow is shown when fragments are on the back stack or the activity is not
			// the root of its task.
			getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0 || !isTaskRoot());
			getSupportActionBar().setHomeButtonEnabled(true);
			
			// re-check a few times with a growing delay
			getWindow().getDecorView().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mRootCheckCounter < 10 && !isFinishing()) {
						checkIfRoot();
					}
					
				}
			},(mRootCheckCounter * 100));

		} catch (Throwable tr) {
		}
		mRootCheckCounter++;
	}
	
	/**
	 * Returns a page index, not a day offset; add Config's minimum day offset to get the offset.
	 */
	public int getCurrentPosition() {
		return mViewPager.getCurrentItem();
	}

	private void callDelayedLoad() {
		DebugLog.d("ProgramListActivity.callDelayedLoad()");
		GlobalHandlerService handler = SL.get(getApplicationContext(), GlobalHandlerService.class);
		// Removing the pending message first keeps at most one load queued and restarts the 300 ms
		// wait.
		handler.removeMessages(R.id.msg_load_when_idle);
		handler.sendEmptyMessageDelayed(R.id.msg_load_when_idle, 300);

	}

	private void callDelayedLoadStop() {
		GlobalHandlerService handler = SL.get(getApplicationContext(), GlobalHandlerService.class);
		handler.removeMessages(R.id.msg_load_when_idle);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog d = null;
		switch (id) {
			case 1 :
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				CharSequence[] items = new CharSequence[15 - (SL.get(Config.class).getMinDayProgramOffset())];
				for (int i = 0; i < items.length; i++) {
					items[i] = DateTimeUtil.getHumanReadableDate(SL.get(Config.class).getMinDayProgramOffset() + i);
				}
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
						showProgram(SL.get(Config.class).getMinDayProgramOffset() + which);
					}
				});
				d = builder.create();
				break;
		}
		return d;
	}

	/**
	 * Reports the opened list to analytics. Favourites are reported as "fav"; a channel is
	 * reported by its image name up to the first dot ("ct1.png" gives "ct1"). Failures are only
	 * logged.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mCore = Core.getInstance(this);

		DebugLog.d("ProgramListActivity.onStart()");
		try {
			String channel;
			if (getChannelId().equals(cz.alrino.android.tvprogram.model.Channel.FAVORITE_CHANNELS_GROUP_ID)) {
				channel = "fav";
				AHelper.sendView("/ProgramListAll");
			} else {
				channel = mCore.getDbHelper().getChannel(getChannelId()).getImage().split("\\.")[0];
				AHelper.sendView("/ProgramList?channel=" + channel);
			}
			AHelper.sendEvent("events", "OpenProgramList", channel, null);
		} catch (Exception e) {
			DebugLog.wtf("ProgramListActivity.onStart() - GA reporting failed", e);
		}
	}

	/**
	 * Time of the last onStop, in milliseconds; 0 means not stopped yet. It survives recreation
	 * through the saved-instance bundle.
	 */
	private long lastUseTime = 0;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		DebugLog.d("ProgramListActivity.onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		outState.putLong("lastUseTime", lastUseTime);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		DebugLog.d("ProgramListActivity.onRestoreInstanceState()");
		lastUseTime = savedInstanceState.getLong("lastUseTime");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		DebugLog.d("ProgramList onPause call");
		// Drops work still queued in the data provider while the list is not in the foreground.
		Core.getInstance().getDataProvider().clearWorkerQueue();
		super.onPause();
	}

	/**
	 * One-shot flag set by forceReloadProgram and shared by all instances; the next onResume
	 * clears it.
	 */
	public static boolean sForceReload = false;

	@Override
	protected void onResume() {
		DebugLog.d("ProgramListActivity.onResume()");
		mCore = Core.getInstance(this);

		if (sForceReload) {
			DebugLog.d("ProgramListActivity.onResume() - force reload");
			sForceReload = false;
			fillSubtitle();
			showProgramForCurrentDay();
		} else if (lastUseTime > 0 && lastUseTime + RESET_TIME < System.currentTimeMillis()) {
			DebugLog.d("ProgramListActivity.onResume() - reset position in program");
			// Jumps to today's page without animation before resetToDefault selects the same page
			// again.
			mViewPager.setCurrentItem(-(SL.get(Config.class).getMinDayProgramOffset()), false);
			resetToDefault();
		} else {
			DebugLog.d("ProgramListActivity.onResume() - no reset:" + (lastUseTime + RESET_TIME) + " < "
					+ System.currentTimeMillis());

			loadProgramsIfEmpty();
		}
		checkIfRoot();
		super.onResume();
	}

	@Override
	protected void onStop() {
		DebugLog.d("ProgramListActivity.onStop() call");
		super.onStop();
		lastUseTime = System.currentTimeMillis();
	}

	@Override
	protected void onDestroy() {
		DebugLog.d("ProgramList onDestroy call");
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		DebugLog.d("ProgramListActivity.onRestart()");

		super.onRestart();
	}

	@Override
	public void onLowMemory() {
		DebugLog.d("ProgramList onLowMemory call");
		super.onLowMemory();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
	}

	/**
	 * Created with the activity, so the debounced runnable is posted to the thread that built the
	 * activity.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Moves every registered fragment except the current page to the shared start time and day
	 * offset, then rebuilds the menu so the go-to-now item matches the new time.
	 */
	Runnable updateStartTimeInOtherFragments = new Runnable() {			
		@Override
		public void run() {
			if (mStartTime!=null) {
				DebugLog.d("ProgramListActivity.updateStartTime("+mStartTime+")");

				int currentItem = mViewPager.getCurrentItem();
				for (ProgramListFragment fragment : fragments) {
					if (fragment.getPosition() != currentItem) {
						fragment.moveToTime(mStartTimeDayOffset, mStartTime);
					}
				}
				supportInvalidateOptionsMenu();
			}
		}
	};

	/**
	 * Copies the given time. Each call cancels the pending runnable and posts it again, so only
	 * the last call within 200 ms reaches the other fragments.
	 */
	public void updateStartTime(int startTimeDayOffset, Time startTime) {
		mStartTime = new Time(startTime);
		mStartTimeDayOffset = startTimeDayOffset;
		mHandler.removeCallbacks(updateStartTimeInOtherFragments);
		mHandler.postDelayed(updateStartTimeInOtherFragments, 200);
	}

	public void updateStartTimeCancel() {
		mHandler.removeCallbacks(updateStartTimeInOtherFragments);
	}

	/**
	 * Clears the start time, selects today's page and resets the list position of that page's
	 * registered fragment.
	 */
	public void resetToDefault() {
		mStartTime = null;
		showProgram(0); //today
		resetCurrentListPosition();
	}

	public void resetCurrentListPosition() {
		int currentPosition = mViewPager.getCurrentItem();
		for (ProgramListFragment fragment : fragments) {
			if (fragment.getPosition() == currentPosition) {
				fragment.resetPosition();
			}
		}
	}


	public void resetStartTime() {
		mStartTime = null;
	}


	public Time getStartTime() {
		return mStartTime;
	}

	public int getStartTimeDayOffset() {
		return mStartTimeDayOffset;
	}

	public Time getStartTimeFromIntent() {
		return mStartTimeFromIntent;
	}
	

	/**
	 * Fragments currently registered. Every fan-out method walks this list and matches pages by
	 * getPosition(); an unregistered page is skipped.
	 */
	private final List<ProgramListFragment> fragments = new LinkedList<ProgramListFragment>();

	public void registerFragment(ProgramListFragment fragment) {
		fragments.add(fragment);
	}

	public void unregisterFragment(ProgramListFragment fragment) {
		fragments.remove(fragment);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.program_list_menu, menu);
		MenuItem menuItem = menu.findItem(R.id.menu_favProgram);
		if (isFavOnlyProgramsDisplayRequested()) {
			menuItem.setTitle(R.string.menu_favProgram_all);
		}
		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.menu_go_to_now);
		if (getStartTime() != null && menuItem != null) {
			if (shouldBe20hoursDisplayed()) {
				menuItem.setIcon(R.drawable.actionbar_ic_20h);
				menuItem.setTitle(R.string.menu_go_to_20);
			} else {
				menuItem.setIcon(R.drawable.actionbar_ic_top);
				menuItem.setTitle(R.string.menu_go_to_now);
			}
		}
		if (mNoGridInMenu) {
			//disable grid item
			menu.findItem(R.id.menu_grid).setVisible(false);
			//disable favourite program feature
			menu.findItem(R.id.menu_favProgram).setVisible(false);
		}
		//show play option only if valid channel and recording is enabled in config
		if (getChannelId() > 0 && (SL.get(RemoteConfig.class)).isRecordingEnabled()) {
			menu.findItem(R.id.menu_recording_play).setVisible(true);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * True when no start time is set or its hour is outside 19–22. Example: hour 18 returns true,
	 * so the next jump goes to 20:00; hour 20 returns false, so it goes to now.
	 */
	private boolean shouldBe20hoursDisplayed() {
		Time startTime = getStartTime();
		if (startTime != null) {
			return startTime.hour < 19 || startTime.hour > 22;
		}
		return true;
	}

	
	@SuppressLint("StaticFieldLeak")
    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_preferences :
				AHelper.sendEvent("click", "ProgramList/OptionsMenu", "preference", null);
				AppPreferenceActivity.callActivity(this);
				return true;
			
			case R.id.menu_dtypesFilter :
				AHelper.sendEvent("click", "ProgramList/OptionsMenu", "programTypeList", null);
				ProgramTypesListActvity.call(this);
				return true;
			
			case R.id.menu_channels :
				AHelper.sendEvent("click", "ProgramList/OptionsMenu", "channels", 0);
		        Intent intent = new Intent();
		        intent.setClass(this, ChannelsActivity.class);
		        startActivity(intent);
		      
				return true;
			case R.id.menu_grid :
				AHelper.sendEvent("click", "ProgramGrid/OptionsMenu", "grid", null);
				// Closes the list and opens the grid at the same day offset (page + minimum
				// offset) and start time. Channels other than favourites also get a hint toast.
				finish();
				GridActvity.call(this, getCurrentPosition() + SL.get(Config.class).getMinDayProgramOffset(), getStartTime());
				if (!cz.alrino.android.tvprogram.model.Channel.FAVORITE_CHANNELS_GROUP_ID.equals(getChannelId())) {
					Toast.makeText(this, getString(R.string.grid_fav_info), Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.menu_just_in_tv:
				AHelper.sendEvent("click", "ProgramList/OptionsMenu", "justInTv", null);
				CurrentProgramActivity.call(this);
				return true;

			case R.id.menu_go_to_now:
				AHelper.sendEvent("click", "ProgramList/OptionsMenu", "20h", null);
				if(mStartTime==null) {
					mStartTime = new Time();
					mStartTime.setToNow();
				}
				// Example: a start of 18:30 jumps smoothly to 20:00 of that day; normalize
				// recomputes the other fields after hour and minute are set. A start of 20:15
				// jumps without animation to the current time.
				if (shouldBe20hoursDisplayed()) {
					mStartTime.hour = 20;
					mStartTime.minute = 0;
					mStartTime.normalize(false);
					moveToTime(mStartTime, true);
				} else {
					mStartTime.setToNow();
					moveToTime(mStartTime, false);
				}
				return true;

			case R.id.menu_search:
				AHelper.sendEvent("click", "ProgramList/OptionsMenu", "search", null);
				onSearchRequested();
				return true;

			case R.id.menu_reload_data:
				// onPreExecute clears every registered fragment on the UI thread. The background
				// step then reloads all data and asks the fragments to show the programme again.
				new AsyncTask<Void, Void, Void>() {
	
					@Override
					protected void onPreExecute() {
						clearProgram();
					}

					@Override
					protected Void doInBackground(Void... params) {
						AHelper.sendEvent("click", "ProgramList/OptionsMenu", "reload", null);
						Core.forceReloadEverything();
						showProgram();
						return null;
					}
				}.execute();

				return true;

			case R.id.menu_recording :
				AHelper.sendEvent("click", "ProgramList/OptionsMenu", "recording", null);
				HostActivity.call(this, RecordingsFragment.class);				
				return true;

			case R.id.menu_recording_play :
				LepsiTVPlayerSupport.INSTANCE.openActivityForPlayChannel(this, getChannelId());
				
				return true;
			case R.id.menu_favProgram :
				// The restarted list carries the channel, the toggled "favorited" flag and the current
				// day offset. "nogrid" and the start time are dropped.
				Intent programListIntent = new Intent(this, ProgramListActivity.class);
				programListIntent.putExtra("channel", getChannelId());
				if(isFavOnlyProgramsDisplayRequested()) {
					AHelper.sendEvent("click", "ProgramList/OptionsMenu", "displayAllPrograms", null);
					programListIntent.putExtra("favorited", false);
				} else {
					AHelper.sendEvent("click", "ProgramList/OptionsMenu", "displayFavOnlyPrograms", null);
					programListIntent.putExtra("favorited", true);
				}
				// Example: page 2 with a minimum offset of -1 gives "mDayOffset" 1.
				programListIntent.putExtra("mDayOffset", mViewPager.getCurrentItem() + SL.get(Config.class).getMinDayProgramOffset());
				programListIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);	
				programListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				programListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				finish();
				startActivity(programListIntent);
                overridePendingTransition(0, 0);
                
				return true;

			case android.R.id.home:
				// When goToBack() returns false, the home button opens the channel list.
				if (!goToBack()) {
					AHelper.sendEvent("click", "ProgramList/ActionbarHome", "channels", 0);
			        Intent goBackIntent = new Intent();
			        goBackIntent.setClass(this, ChannelsActivity.class);
			        startActivity(goBackIntent);
				}
				
				return true;
			default :
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Computes the required day offset where configured start day is 0
	 */
	private int getRequiredInitialPosition() {
		Bundle extras = getIntent().getExtras();

		int defaultPosition = -( SL.get(Config.class).getMinDayProgramOffset());
		if (extras != null) {
			// Extras without "mDayOffset" read 0, which is today. Example: offset 2 with a minimum
			// of -1 gives page 3.
			return extras.getInt("mDayOffset", 0) - SL.get(Config.class).getMinDayProgramOffset();
		} else {
			return defaultPosition;
		}
	}

	/**
	 * Get the channel ID. If none is given, the last selected channel (saved in
	 * the preferences) or the favorite group is returned, depending on the
	 * startup mode.
	 */
	private Integer getChannelId() {
		Bundle extras = getIntent().getExtras();
		Integer channel = null;
		if (extras != null) {
			// getInt returns 0 when "channel" is missing, and 0 is treated as no channel below.
			channel = extras.getInt("channel");
		}

		// Validate the channel id
		Config config = mCore.getConfig();
		// Every call with an explicit channel saves it as the last channel, even when only the
		// subtitle, menu or analytics code asks for it.
		if (channel != null && channel != 0) {
			config.setLastChannel(channel);
		} else {
			// use last channel
			if (config.getStartupMode().equals("last")) {
				channel = config.getLastChannelId();
			} else {// use All channels
				channel = cz.alrino.android.tvprogram.model.Channel.FAVORITE_CHANNELS_GROUP_ID;
			}
		}
		DebugLog.d("ProgramList channel: " + channel);
		return channel;
	}

	public boolean isFavOnlyProgramsDisplayRequested() {
		// Reads false when the "favorited" extra is absent.
		return getIntent().hasExtra("favorited") ? getIntent().getExtras().getBoolean("favorited") : false;
	}



	/**
	 * Takes a day offset, not a page, and converts it with the minimum offset. It asks every
	 * registered fragment to show its programme, not just the current one.
	 */
	private void showProgram(final int offset) {
		mViewPager.setCurrentItem(offset - SL.get(Config.class).getMinDayProgramOffset(), true);
		// Propagate showProgram to fragments
		for (ProgramListFragment fragment : fragments) {
			fragment.showProgram();
		}
	}

	private void showProgram() {
		// Propagate showProgram to fragments
		for (ProgramListFragment fragment : fragments) {
			fragment.showProgram();
		}
	}

	private void clearProgram() {
		for (ProgramListFragment fragment : fragments) {
			fragment.clearProgram();
		}
	}

	/**
	 * Only the fragment on the current page redraws, which is the forced-reload path in onResume.
	 */
	private void showProgramForCurrentDay() {
		// Propagate showProgram to fragments
		for (ProgramListFragment fragment : fragments) {
			if (getCurrentPosition() == fragment.getPosition()) {
				fragment.showProgram();
			}
		}
	}

	/**
	 * Initial load of channels, or refresh after 'onResume' call.
	 */
	private void loadProgramsIfEmpty() {
		// Passes each fragment its distance in pages from the current page: current page 3 and
		// fragment page 1 give 2.
		for (ProgramListFragment fragment : fragments) {
			fragment.loadIfEmpty(Math.abs(getCurrentPosition() - fragment.getPosition()));
		}
	}


	public void refreshProgramList() {
		for (ProgramListFragment fragment : fragments) {
			fragment.refreshProgram(false);
		}
	}

	private void moveToTime(Time startTime, boolean isSmooth) {
		
		ProgramListFragment currentFragment = getCurrentFragment();
		// The current page moves first (when it is registered yet), then the other registered fragments.
		if (currentFragment != null) {
			currentFragment.moveToTime(startTime, isSmooth);
		}
		
		for (ProgramListFragment fragment : fragments) {
			if (!fragment.equals(currentFragment)) {
				fragment.moveToTime(startTime, isSmooth);
			}
		}
		// Keeps the caller's Time object itself, not a copy, and rebuilds the menu so the
		// go-to-now icon switches.
		mStartTime = startTime;
		supportInvalidateOptionsMenu();
	}	


    @Override
    public boolean handleMessage(Message msg) {
    	// Messages are ignored while finishing. Idle and connection-available messages both
    	// trigger loadProgramsIfEmpty, and true is returned for every message, including ids
    	// handled nowhere here.
    	if (!isFinishing()) {
			// delayed load
			if (msg.what == R.id.msg_load_when_idle) {
				DebugLog.d("ProgramListActivity: LOAD NO TOUCH");
				this.loadProgramsIfEmpty();
			}
			// delayed online load
			if (msg.what == R.id.msg_connection_available) {
				DebugLog.d("ProgramListActivity: LOAD ONLINE");
				this.loadProgramsIfEmpty();
			}
			// delayed refresh
			if (msg.what == R.id.msgRefreshView) {
				refreshProgramList();
			}
		}
		return true;
    }
    
    /**
     * Takes effect at the next onResume of a ProgramListActivity.
     */
    public static void forceReloadProgram() {
    	sForceReload = true;
    }

	@Override
	public ProgramListFragment getCurrentFragment() {
		for (ProgramListFragment fragment : fragments) {
			if (getCurrentPosition() == fragment.getPosition()) {
				return fragment;
			}
		}
		return null;
	}

	private void setupActionbarTitleClickListener() {
		// Clicks on either the title or the subtitle reset the list to today; a view that cannot
		// be found in the decor view gets no listener.
		View actionBarTitle = ActionbarUtils.findActionBarTitle(getWindow().getDecorView());
		View actionBarSubTitle = ActionbarUtils.findActionBarSubTitle(getWindow().getDecorView());
		
		if (actionBarTitle != null) {
			actionBarTitle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					resetToDefault();
				}
			});
		}
		
		if (actionBarSubTitle != null) {
			actionBarSubTitle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					resetToDefault();					
				}
			});
		}
	}
}
