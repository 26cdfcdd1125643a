/*
 * Loads one day's TV programs for a program fragment on a background AsyncTask and hands the
 * result back through the IProgramFragment callbacks for data, progress and errors.
 * showProgramsForDay stores the day, channel and today flag, then starts the task at once or after
 * a delay based on page distance. The task waits for the channel import, reads programs from
 * DbHelper and, unless the call is a refresh, asks DataProvider to download updates through an
 * observer built by getObserver. The observer's onComplete calls refreshProgramList(true), which
 * re-reads the database without starting another download. The UI thread, the background task and
 * the observer callbacks all share mAlreadyStarted, mDownloading and the stored request fields.
 */
package cz.alrino.android.tvprogram.dao;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Time;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.ChannelsActivity;
import cz.alrino.android.tvprogram.activity.ProgramListActivity;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.DateTimeUtil;
import cz.alrino.android.tvprogram.core.ProjectApp;
import cz.alrino.android.tvprogram.fragment.IProgramFragment;
import cz.alrino.android.tvprogram.fragment.ProgramListFragment;
import cz.alrino.android.tvprogram.helpers.UpdateObserver;
import cz.alrino.android.tvprogram.model.Channel;
import cz.alrino.android.tvprogram.model.Program;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;

public class DataProviderForProgramFragment {

	private IProgramFragment programFragment;
	private DataProvider mDataProvider;
	/**
	 * Elapsed-realtime milliseconds of the last progress reset; written in onStart and in
	 * onProgress, together with updatePlaying and counter.
	 */
	private long updateTimer = 0;
	private boolean updatePlaying = false;
	private int counter = 0;
	private Handler mHandler;
	private Time mDate; 
	private int mChannelId;
	private boolean mShowAllItemToday;
	private boolean mFavorityOnlyPrograms;
	/**
	 * Static, so it is shared by every instance; while it is set and the host is
	 * ProgramListActivity, task starts are staggered by page distance.
	 */
	private static boolean sInitialDelay = true;
	private boolean mAlreadyStarted;
	private ListView listView;
	private Core mCore;
	/**
	 * True while a download is running or when the channel import failed; it stops onPostExecute
	 * from showing the empty-list message for an empty result.
	 */
	private boolean mDownloading;
	private UpdateObserver mObserver;
	
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so delayed starts run on
	 * that thread.
	 */
	public DataProviderForProgramFragment(Core core) {
		mAlreadyStarted = false;
		mHandler = new Handler();
		mCore = core;
		mDataProvider = mCore.getDataProvider();
	}

	/**
	 * Must be called before showProgramsForDay, which dereferences programFragment without a null
	 * check.
	 */
	public void setTargetProgramFragment(IProgramFragment programFragment) {
		this.programFragment = programFragment;
		if (programFragment instanceof ListFragment) {
			listView = ((ListFragment) programFragment).getListView();
		}
	}

	/**
	 * Read by the background task, so it takes effect on the next load or refresh.
	 */
	public void displayOnlyFavoritedPrograms(boolean favorityOnlyPrograms) {
		mFavorityOnlyPrograms = favorityOnlyPrograms;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showProgramsForDay(final Time date, final int channelId, final boolean showAllItemToday, final boolean refreshCall) {
		// Guards against overlapping loads. The flag is cleared in onPostExecute, or at once when
		// the fragment has no activity and no task is started.
		if (mAlreadyStarted)  {
			DebugLog.d("DataProviderForProgramFragment.showProgramsForDay() - CALLED - DUPLICITY " + DateTimeUtil.toDateWithoutYear(date));
			return;
		}
		mAlreadyStarted = true;
		if (ProjectApp.isDebugBuild()) {
			// Frame 5 is used as the caller location in the debug log; the index depends on how
			// many frames sit above getStackTrace.
			StackTraceElement caller = Thread.currentThread().getStackTrace()[5];
			String callerLocation = caller.getFileName() + ":" + caller.getLineNumber();
			DebugLog.d("DataProviderForProgramFragment.showProgramsForDay() - CALLED " + DateTimeUtil.toDateWithoutYear(date) + "; " + callerLocation);
		}

		// Stored so that refreshProgramList can repeat the same request later.
		mShowAllItemToday = showAllItemToday;
		mDate = date;
		mChannelId = channelId;
		final AsyncTask<Void, Void, Program[]> task = new AsyncTask<Void, Void, Program[]>() {

			@Override
			protected void onPreExecute() {
				showProgress(0, false);
			}

			@Override
			protected Program[] doInBackground(Void... args) {
				try {
					DebugLog.d("DataProviderForProgramFragment.showProgramsForDay() - STARTED " + DateTimeUtil.toDateWithoutYear(date));
					try {
						Thread.sleep(200);
					} catch (InterruptedException ignore) {
					}

					DbHelper dbHelper = mCore.getDbHelper();
					//cekame jestli se naimportoval kanal
					if (programFragment != null &&  !mDataProvider.checkChannelsAndWaitForImport((Fragment) programFragment)) {
						DebugLog.e("DataProviderForProgramFragment.showProgramsForDay() - channels was not imported, it is not possible to continue...");
						mDownloading = true;
						return new Program[0];
					}
					DebugLog.d("DataProviderForProgramFragment.showProgramsForDay() - WE HAVE CHANNELS " + DateTimeUtil.toDateWithoutYear(date));

					// The fragment can detach while waiting; a null result makes onPostExecute do
					// nothing unless the fragment is added again, and then it shows the unknown
					// error.
					if (programFragment == null || !programFragment.isAdded()) {
						return null;
					}

					Context activity = ((Fragment) programFragment).getActivity();
					if (activity != null && programFragment.isAdded() && dbHelper.isChannelsLoaded()) {
						// pokud v db nemam oblibene kanaly, posilam uzivatele na jejich vyber
						if (!dbHelper.hasAnyFavoriteChannel() && mChannelId == Channel.FAVORITE_CHANNELS_GROUP_ID) {
							DebugLog.d("DataProviderForProgramFragment.showProgramsForDay() - channels loaded but no favorite channel");
							{
								Intent intent = new Intent();
								intent.setClass(activity, ChannelsActivity.class);
								activity.startActivity(intent);
							}
						}
					}

					// Runs at most twice: if favourites-only finds nothing and not all of today
					// was requested, mShowAllItemToday becomes true and the query repeats after
					// 200 ms; the second pass always returns. For example, today with no upcoming
					// favourites retries over the whole day. The flag stays true for later
					// refreshes.
					while (true) {
						DebugLog.d("DataProviderForProgramFragment.showProgramsForDay() - LOAD FROM DB " + DateTimeUtil.toDateWithoutYear(date));
						Program[] programs;
						if (Channel.FAVORITE_CHANNELS_GROUP_ID.equals(channelId)) {
							programs = dbHelper.getProgramsForDayForAllFavoritesChannels(date, mShowAllItemToday, mFavorityOnlyPrograms);
						} else {
							programs = dbHelper.getProgramsForDay(date, channelId, mShowAllItemToday, mFavorityOnlyPrograms);
						}
						if (mShowAllItemToday || programs.length > 0 || !mFavorityOnlyPrograms) {
							// Refresh calls skip the download check, so the refresh started by
							// onComplete does not start a new download.
							if (!refreshCall) {
								DebugLog.d("DataProviderForProgramFragment.showProgramsForDay() - CHECK UPDATE " + DateTimeUtil.toDateWithoutYear(date));
								mObserver = getObserver(date);
								if (Channel.FAVORITE_CHANNELS_GROUP_ID.equals(channelId)) {
									// The result goes into mDownloading, which onPostExecute reads
									// to decide whether an empty list is an error.
									mDownloading = mDataProvider.updateFavoriteChannels(date, mObserver);
								} else {
									mDownloading = mDataProvider.updateProgramForDay(date, channelId, mObserver);
								}
							}
							return programs;
						}

						mShowAllItemToday = true;
						try {
							Thread.sleep(200);
						} catch (InterruptedException ignore) {
						}
					}
				} catch (Exception e) {
					// Known SQL locale errors are recorded in Config and rethrown, which fails the
					// task; any other exception is logged and yields null.
					if (DbHelper.isKnowSqlLocaleError(e)) {
						SL.get(Config.class).setSqlLocaleErrorFound();
						throw e;
					}
					DebugLog.wtf("DataProviderForProgramFragment.showProgramsForDay() failed on background task", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Program[] programs) {
				if (programFragment != null && programFragment.isAdded()) {
					if (programs != null) { 
						DebugLog.d("DataProviderForProgramFragment.showProgramsForDay(" + date.format3339(false) + ") - onPostExecute(), downloading: " + mDownloading);

						programFragment.onDataAvailable(programs);

						// An empty list counts as an error only when no download is pending; the
						// message depends on the favourites-only filter.
						if (programs.length == 0 && !mDownloading) {
							if (mFavorityOnlyPrograms) {
								DataProviderForProgramFragment.this.showError(R.string.program_empty_favorited);
							} else {
								DataProviderForProgramFragment.this.showError(R.string.program_empty_all);
							}
						}

					} else {
						DataProviderForProgramFragment.this.showError(R.string.error_unknown);
					}
				}
				// Cleared whatever the outcome, so the next request can start.
				mAlreadyStarted = false;
			}
		};

		if (programFragment.getActivity() != null) {
			// Delay is |current page − fragment position| × 200 ms; for example, with the current
			// page 3 and the fragment at 5 the delay is 400 ms, and the visible page starts at
			// once. When the host is ProgramListActivity, the fragment is expected to be a
			// ProgramListFragment.
			if (sInitialDelay && programFragment.getActivity() instanceof ProgramListActivity)  {
				int pageDistance = Math.abs(((ProgramListActivity) programFragment.getActivity()).getCurrentPosition() - ((ProgramListFragment) programFragment).getPosition());
				//ktery prvni se stahuje, ten startuje hned, pak delay po 200 ms
				mHandler.postDelayed(new Runnable() {
					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void run() {
						try {
							DebugLog.d("DataProviderForProgramFragment.showProgramsForDay() - task init for " + DateTimeUtil.toDateWithoutYear(date));
							// The thread-pool executor lets several pages load in parallel instead
							// of one after another.
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} catch (Exception e) {
							DebugLog.wtf("DataProviderForProgramFragment.showProgramsForDay() - run async downloading task failed", e);
						}
					}
				}, pageDistance * 200);
			} else {
				try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception e) {
					DebugLog.wtf("DataProviderForProgramFragment.showProgramsForDay() - run async downloading task failed", e);					
				}
			}
		} else {
			// no task runs, so the next request may start one
			mAlreadyStarted = false;
		}
	}

	public void refreshProgramList() {
		refreshProgramList(false);
	}

	/**
	 * Reuses the last day, channel and today flag; the call is ignored while a load is still
	 * running, because showProgramsForDay returns early on mAlreadyStarted.
	 */
	public void refreshProgramList(boolean refreshCall) {
		if (mDate != null)  {
			showProgramsForDay(mDate, mChannelId, mShowAllItemToday, refreshCall);
		} else {
			DebugLog.w("DataProviderForProgramFragment.refreshProgramList() withow initial request, no day selected"); 
		}
	}


	private UpdateObserver getObserver(final Time date) {
		// Computed once, when the observer is created for its date.
		final boolean isToday = DateTimeUtil.isToday(date);
		return new UpdateObserver() {

			@Override
			public void onStart() {
				mDownloading = true;
				updateTimer = SystemClock.elapsedRealtime();
				updatePlaying = true;
				counter = 0;
				// Progress is shown through the current activity's UI thread; without a current
				// activity only the state fields change.
				if (mCore != null && mCore.getCurrentActivity() != null) {
					mCore.getCurrentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showProgress(R.string.program_empty_downloading, true);
						}
					});
				}
			}

			@Override
			public void onComplete(Object data) {
				mDownloading = false;
				refreshProgramList(true);
				Message msg = new Message();
				msg.what = R.id.msg_day_downloaded;
				// Broadcasts the day of the year of the downloaded date through
				// GlobalHandlerService.
				msg.arg1 = date.yearDay;
				SL.get(mCore.getApplicationContext(), GlobalHandlerService.class).sendMessage(msg);
			}

			@Override
			public void onProgress(int progress, Object data) {

				long now = SystemClock.elapsedRealtime();
				if (isToday) {
					// Parsed as (counter > 12 && updatePlaying) || elapsed > 4000; after 13
					// progress calls while playing, or 4 s after the last reset, the timer resets
					// and updatePlaying is cleared. Only today's date is checked.
					if (counter > 12 && updatePlaying || (now - updateTimer) > 4000) {
						updateTimer = now;
						updatePlaying = false;
					}
				}
				counter++;
			}

			@Override
			public void onFailure(String message, Throwable error) {
				mDownloading = false;
				DataProviderForProgramFragment.this.showError(message);
			}
		};
	}

	/**
	 * A resource id of 0 or below shows an empty message; nothing is shown once the fragment is
	 * detached.
	 */
	private void showError(int error) {
		if (programFragment != null && programFragment.isAdded()) {
			if (error > 0) {
				showError(mCore.getApplicationContext().getText(error));
			} else {
				showError("");
			}
		}
	}

	private void showError(CharSequence error) {
		if (programFragment != null && programFragment.isAdded()) {
			programFragment.showError(error);
		}
	}
	
	/**
	 * Same id rule as showError: 0 or below passes an empty text.
	 */
	private void showProgress(int messageId, boolean showProgress) {
		if (programFragment != null && programFragment.isAdded()) {
			if (messageId > 0) {
				programFragment.showProgress(mCore.getApplicationContext().getText(messageId), showProgress);
			} else {
				programFragment.showProgress("", showProgress);
			}
		}
	}

}
