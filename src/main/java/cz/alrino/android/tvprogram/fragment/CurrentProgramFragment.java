/*
 * Shows, for each favourite channel, the programmes currently on air, and keeps that list up to
 * date. When the view is created, downloadData asks a DataProviderForProgramFragment for the
 * favourite channels' schedule for today, and also for the neighbouring day near midnight. The
 * provider reports back through onDataAvailable, showProgress and showError. Once non-empty data
 * arrives, loadDataFromDB reads each favourite channel's current programmes from the database and
 * fills the list. It then schedules a msg_notify message on the shared global handler.
 * handleMessage answers that message by reloading from the database, or by retrying the download
 * if nothing has arrived yet, and onStop cancels the pending message.
 */
package cz.alrino.android.tvprogram.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.AppPreferenceActivity;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.ChannelsActivity;
import cz.alrino.android.tvprogram.activity.GridActvity;
import cz.alrino.android.tvprogram.activity.HostActivity;
import cz.alrino.android.tvprogram.activity.ProgramListActivity;
import cz.alrino.android.tvprogram.activity.ProgramTypesListActvity;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.Hint;
import cz.alrino.android.tvprogram.dao.DataProviderForProgramFragment;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.helpers.PlayRatingHelper;
import cz.alrino.android.tvprogram.model.Channel;
import cz.alrino.android.tvprogram.model.Program;
import cz.alrino.android.tvprogram.service.HintService;
import cz.alrino.android.tvprogram.view.HintView;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.adapters.ViewAdapter;
import eu.inmite.android.fw.helper.AHelper;
import eu.inmite.android.fw.helper.BaseAsyncTask;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IProgramFragment so the data provider can call back into it, and IRefreshable so
 * refresh() can start a download while none has succeeded.
 */
public class CurrentProgramFragment extends ProjectBaseFragment implements IProgramFragment, IRefreshable {

    @BindView(R.id.list)
    ListView vList;

    @BindView(R.id.hint)
    HintView vHint;

    private PlayRatingHelper mPlayRatingHelper;

    private Core mCore;

    private DataProviderForProgramFragment mDataProvider;
    /**
     * Set only when a provider delivers a non-empty programme array while the fragment is added,
     * and never cleared here. From then on, ticks reload from the database, and each onStart
     * downloads again to resynchronise.
     */
    private boolean mDownloadCompleted;
    /**
     * Stops loadDataFromDB from starting a second database read while one is still running. It is
     * set before the task starts and cleared in onPostExecute.
     */
    private Boolean loading = false;

//region fragment events

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate; the data provider created at the end of this method is
        // bound to this Core instance.
        mCore = Core.getInstance();

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        //nastaveni obsluhy data provideru
        mDataProvider = new DataProviderForProgramFragment(mCore);
        // The provider reports progress, delivered programmes and errors back to this fragment
        // through the IProgramFragment methods.
        mDataProvider.setTargetProgramFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createView stacks this layout and a progress overlay in one FrameLayout; ButterKnife
        // binds vList and vHint to it in onViewCreated.
        return createView(R.layout.fragment_list_with_hint);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

        Core.getInstance(getActivity());
        getProjectActivity().getSupportActionBar().setTitle(getResources().getString(R.string.main_actual));

        vList.setItemsCanFocus(true);
        vList.setFastScrollEnabled(false);
        vList.setVerticalScrollBarEnabled(false);
        vList.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

        // The first download starts only once the views exist, because the provider callbacks
        // reach vList and the progress overlay.
        downloadData();
    }

    /**
     * Waits one second after the first data is shown; the isAdded check skips the hint if the
     * fragment was removed meanwhile.
     */
    private void displayHintWithDelay() {
        getView().postDelayed(() -> {
            if (isAdded()) {
                displayHint();
            }
        }, 1000);
    }

    private void displayHint() {

        // The startup hint appears only when the app is set to open on this screen and the hint
        // service still allows it. Otherwise the hint view is handed to PlayRatingHelper, whose
        // onStop is forwarded from onStop.
        if (Core.getInstance().getConfig().isStartupModeCurrentProgram()
                && SL.get(HintService.class).isHintShowable(Hint.CURRENT_PROGRAM_INIT_INFO)) {
            vHint.setVisibility(View.VISIBLE);
            vHint.setMessage(getString(R.string.hint_current_program, getString(R.string.menu_show_channels)));
            vHint.setActionButtonText(R.string.menu_settings);
            vHint.setEventListener(new HintView.EventListener() {
                @Override
                public void onDismissButtonClicked() {
                    // Dismissing records the hint as shown with the hint service.
                    SL.get(HintService.class).setHintShowed(Hint.CURRENT_PROGRAM_INIT_INFO);
                    AHelper.sendEvent("click", "CurrentProgram/Hint", "ok", null);
                }

                @Override
                public void onActionButtonClicked() {
                    AHelper.sendEvent("click", "CurrentProgram/Hint", "settings", null);
                    AppPreferenceActivity.callActivity(getActivity());
                }
            });
        } else {
            mPlayRatingHelper = new PlayRatingHelper().setup("currentProgram", vHint);
        }
    }

    /**
     * Picks the days to request. At 05:30, minTime moves back to yesterday 05:30 and maxTime
     * becomes today 05:30, so two days are requested. At 23:15, maxTime becomes tomorrow 23:15.
     * From 07:00 to 22:59, maxTime stays null and only today is requested.
     */
    private void downloadData() {
        Time minTime = new Time();
        minTime.setToNow();

        Time maxTime = null;

        // around midnight the neighbouring day is loaded as well
        if (minTime.hour < 7) {
            maxTime = new Time(minTime);
            minTime.monthDay--;
            // normalize rolls an out-of-range day into the neighbouring month, so the 1st minus
            // one day becomes the last day of the previous month.
            minTime.normalize(true);
        } else if (minTime.hour > 22) {
            maxTime = new Time(minTime);
            maxTime.monthDay++;
            maxTime.normalize(true);
        }

        mDataProvider.showProgramsForDay(minTime, Channel.FAVORITE_CHANNELS_GROUP_ID, false, false);
        if (maxTime != null) {
            // The second day gets its own provider, bound the same way as in onCreate;
            // mDataProvider is left pointing at this new one, and both report to this fragment.
            mDataProvider = new DataProviderForProgramFragment(mCore);
            mDataProvider.setTargetProgramFragment(this);
            mDataProvider.showProgramsForDay(maxTime, Channel.FAVORITE_CHANNELS_GROUP_ID, false, false);
        }
    }

    @Override
    public void refresh() {
        // Downloads only until data has arrived; after that, updates come from the msg_notify
        // ticks and onStart.
        if (!mDownloadCompleted) {
            downloadData();
        }
    }

    @Override
    public void onDataAvailable(final Program[] programs) {
        DebugLog.d("CurrentProgramFragment.onDataAvailable() - programs: " + programs.length);
        // An empty array is ignored, so mDownloadCompleted stays false and later ticks or
        // refreshes download again. Results that arrive after the fragment is detached are
        // dropped.
        if (programs.length > 0 && isAdded()) {
            mDownloadCompleted = true;

            loadDataFromDB();
        }
    }

    @Override
    public void showError(CharSequence message) {
        DebugLog.d("CurrentProgramFragment.showError(" + message + ")");
        // Schedules a retry in ten minutes, replacing any pending tick; handleMessage then calls
        // downloadData because no download has completed.
        sendDelayRefreshMessage(10);
        super.showError(message);
    }

    //endregion

    @SuppressLint("StaticFieldLeak")
    private synchronized void loadDataFromDB() {
        // Returns early while a read is in progress. The check and set run under the fragment's
        // lock because the method is synchronized.
        if (loading) {
            return;
        }
        loading = true;
        DebugLog.d("CurrentProgramFragment.loadDataFromDB()");
        noDataDisplayed();
        new BaseAsyncTask() {

            // Holds one entry per favourite channel, in the order the database returns them,
            // including channels with no current programme.
            List<CurrentProgram> mFavChannelsProgram = new ArrayList<>();
            // Becomes false as soon as any channel has at least one current programme.
            boolean mEmpty = true;

            @Override
            public void doInBackground() {
                DbHelper dbh = Core.getInstance(mContext).getDbHelper();
                Channel[] channels = dbh.getFavoriteChannelsAsObjects();
                int i = 0;
                while (i < channels.length) {
                    Program[] programs = dbh.getCurrentProgramsForChannel(channels[i]);
                    mFavChannelsProgram.add(new CurrentProgram(channels[i], programs));
                    if (programs.length > 0) mEmpty = false;
                    i++;
                }
            }

            @Override
            public void onPostExecute() {
                loading = false;
                if (isAdded()) {
                    // The list is shown whenever there is at least one favourite channel, even if
                    // none of them has a current programme. With no favourite channels at all, the
                    // empty message is shown instead.
                    if (mFavChannelsProgram.size() > 0) {
                        // True only on the first fill, when the list is still empty. So the
                        // progress overlay is hidden and the hint scheduled once, not on every
                        // tick.
                        if (noDataDisplayed()) {
                            hideProgress();
                            displayHintWithDelay();
                        }
                        DebugLog.d("CurrentProgramFragment.loadDataFromDB()->onPostExecute");
                        // The first fill creates the adapter with item_current_program rows; later
                        // reloads replace the data in the existing adapter.
                        if (vList.getAdapter() == null) {
                            vList.setAdapter(new ViewAdapter(getActivity(), mFavChannelsProgram, R.layout.item_current_program));
                        } else {
                            ((ViewAdapter) vList.getAdapter()).setData(mFavChannelsProgram);
                        }
                        // Schedules the next reload one minute later, replacing any pending tick,
                        // so the current programmes move on as time passes.
                        sendDelayRefreshMessage(1);
                    } else {
                        showEmpty(getString(R.string.program_empty_favorited));
                    }
                }
            }
        }.start();
    }

//region menu

    @Override
    public boolean handleMessage(Message msg) {
        // While not added, every message is reported as unhandled.
        if (!isAdded()) {
            return false;
        }
        // msg_notify is the tick from sendDelayRefreshMessage. It reloads from the database once
        // data exists, and otherwise retries the download.
        if (msg.what == R.id.msg_notify) {
            DebugLog.d("CurrentProgramFragment.handleMessage() - " + msg.what);
            if (mDownloadCompleted) {
                loadDataFromDB();
            } else {
                downloadData();
            }
        }
        // msg_list reloads from the database only, and only after a successful download.
        if (msg.what == R.id.msg_list) {
            if (mDownloadCompleted) {
                loadDataFromDB();
            }
        }
        // Any other message id is also reported as handled while the fragment is added.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.d(getClass().getSimpleName() + ".onStart()");
        AHelper.sendView("/CurrentProgram");
        // On later starts, a download runs again to resynchronise. The first start finds
        // mDownloadCompleted false, because onViewCreated has only just begun the download.
        if (mDownloadCompleted) {
            downloadData();    //resynchronizace programu
        }
        // Redraws existing rows from the adapter's current data.
        notifyDataSet();
    }

    private void notifyDataSet() {
        if (vList.getAdapter() != null) {
            ((ViewAdapter) vList.getAdapter()).notifyDataSetChanged();

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The shared programme-list menu is inflated first. Its day, grid, list and type-list
        // items are hidden and the favourites item is retitled. The current-programme items are
        // then added from a second menu resource.
        inflater.inflate(R.menu.program_list_menu, menu);

        menu.findItem(R.id.menu_toggleDayMode).setVisible(false);
        menu.findItem(R.id.menu_favorites).setTitle(R.string.menu_favProgram);
        menu.findItem(R.id.menu_gridMode).setVisible(false);
        menu.findItem(R.id.menu_listMode).setVisible(false);
        menu.findItem(R.id.menu_programTypesList).setVisible(false);

        inflater.inflate(R.menu.current_program_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Most cases consume the item. menu_AllPrograms only logs and breaks, so the base class
        // handles it by calling displayAllFavChannels.
        switch (item.getItemId()) {
            case R.id.menu_AllPrograms:
                AHelper.sendEvent("click", "CurrentProgram/OptionsMenu", "AllPrograms", 0L);
                break;
            case R.id.menu_Settings:
                AHelper.sendEvent("click", "CurrentProgram/OptionsMenu", "preference", null);
                AppPreferenceActivity.callActivity(getActivity());
                return true;

            case R.id.menu_recordings:
                AHelper.sendEvent("click", "CurrentProgram/OptionsMenu", "recording", null);
                HostActivity.call(getActivity(), RecordingsFragment.class);
                return true;

            case R.id.menu_reload: {
                AHelper.sendEvent("click", "CurrentProgram/OptionsMenu", "reload", null);
                // forceReloadEverything runs on the shared AsyncTask pool. Meanwhile the list is
                // cleared and a new download starts right away on this thread.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(Core::forceReloadEverything);
                if (vList.getAdapter() != null) {
                    ((ViewAdapter) vList.getAdapter()).clear();
                }
                downloadData();
                return true;
            }
            case R.id.menu_search: {
                AHelper.sendEvent("click", "CurrentProgram/OptionsMenu", "search", null);
                getProjectActivity().onSearchRequested();
                return true;
            }
            case R.id.menu_showChannelList: {
                AHelper.sendEvent("click", "CurrentProgram/OptionsMenu", "channels", 0L);
                Intent intent = new Intent();
                intent.setClass(getActivity(), ChannelsActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.menu_favorites: {
                AHelper.sendEvent("click", "CurrentProgram/OptionsMenu", "favoritePrograms", 0L);
                Intent intent = ProgramListActivity.getCallIntent(getActivity(), Channel.FAVORITE_CHANNELS_GROUP_ID);
                intent.putExtra("favorited", true);
                startActivity(intent);
                return true;
            }

            case R.id.menu_gridMode:
                AHelper.sendEvent("click", "CurrentProgram/OptionsMenu", "grid", null);
                getActivity().finish();
                GridActvity.call(getActivity());
                return true;
            case R.id.menu_programTypesList:
                AHelper.sendEvent("click", "CurrentProgram/OptionsMenu", "programTypeList", null);
                ProgramTypesListActvity.call(getActivity());
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
        // Reached only after a break, which here means menu_AllPrograms.
        return super.onOptionsItemSelected(item);
    }

//endregion

    @Override
    public void showProgress(CharSequence message, boolean isSmall) {
        // With isSmall and an empty list, the overlay shows the downloading message; with isSmall
        // and data shown, only the top progress appears. The full progress appears only while the
        // list is empty and is otherwise ignored.
        DebugLog.d("CurrentProgramFragment.showProgress(" + message + "," + isSmall + ")");
        if (isSmall) {
            if (noDataDisplayed()) {
                showProgress(getString(R.string.program_empty_downloading));
            } else {
                showProgressTop();
            }
        } else {
            if (noDataDisplayed()) {
                showProgress();
            }
        }
    }

    /**
     * True before the adapter is set, or when it has zero rows, for example after menu_reload
     * clears it.
     */
    private boolean noDataDisplayed() {
        return vList.getAdapter() == null || vList.getAdapter().getCount() == 0;
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog.d(getClass().getSimpleName() + ".onStop()");
        // Removes the pending msg_notify from the shared global handler, so no reload runs while
        // the fragment is stopped.
        SL.get(GlobalHandlerService.class).removeMessages(R.id.msg_notify);
        if (mPlayRatingHelper != null) {
            mPlayRatingHelper.onStop();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        DebugLog.d(getClass().getSimpleName() + ".onDetach()");
    }

    /**
     * Removing first makes a new call replace any pending tick instead of adding a second one. For
     * example, 10 minutes gives a delay of 10 × 60000 = 600000 ms.
     */
    private void sendDelayRefreshMessage(int delayMinutes) {
        SL.get(GlobalHandlerService.class).removeMessages(R.id.msg_notify);
        SL.get(GlobalHandlerService.class).sendEmptyMessageDelayed(R.id.msg_notify, delayMinutes * DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * One list row: a favourite channel and the programmes the database reports as current for it,
     * which may be an empty array.
     */
    public static class CurrentProgram {
        Channel channel;
        Program[] programs;

        public CurrentProgram(Channel channel, Program[] programs) {
            this.channel = channel;
            this.programs = programs;
        }

        public Channel getChannel() {
            return channel;
        }

        public Program[] getPrograms() {
            return programs;
        }

    }
}
