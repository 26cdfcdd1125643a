/*
 * Loads TV program and channel data and shows channel lists. For program data, it finds the
 * channels that lack data for a day, builds an updater for them and runs it on a small
 * low-priority thread pool, with a shared ProgressSupport counting queued tasks. For channel
 * lists, it reads channels on a background task, optionally filters them by name, and swaps the
 * resulting cursor into the target ListView's adapter. Channel import runs synchronously under the
 * instance lock, so threads that call checkChannelsAndWaitForImport at the same time wait for a
 * single import and then read its outcome.
 */
package cz.alrino.android.tvprogram.dao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;
import android.text.format.Time;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.mobeta.android.dslv.DragSortListView;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.core.ChannelListAdapter;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.DateTimeUtil;
import cz.alrino.android.tvprogram.core.ProgressSupport;
import cz.alrino.android.tvprogram.dao.updater.ChannelUpdater;
import cz.alrino.android.tvprogram.dao.updater.ProgramUpdater;
import cz.alrino.android.tvprogram.dao.updater.ProgramUpdatesUpdater;
import cz.alrino.android.tvprogram.fragment.IProgramFragment;
import cz.alrino.android.tvprogram.fragment.ProjectBaseFragment;
import cz.alrino.android.tvprogram.helpers.UpdateObserver;
import cz.alrino.android.tvprogram.model.ChannelColumns;
import cz.alrino.android.util.ArraysUtil;
import cz.alrino.android.util.DbUtil;
import cz.alrino.android.util.LowPriorityThreadFactory;
import cz.alrino.android.util.StringUtil;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.BaseAsyncTask;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Centralny provider dat.
 */
public class DataProvider {

    /**
     * Pocet vlakien, kere budu pracovat na backgroudnych Thread Pools
     **/
    private static final int BACKGROUND_THREADS = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
    /**
     * Found on, or installed into, listView by showChannels; destroy detaches its cursor.
     */
    private ChannelListAdapter channelListAdapter;
    private Core mCore;
    /**
     * Shared by all tasks: executeTask adds a subtask, observers report progress and finish tasks,
     * and it is force-reset when the pool is idle.
     */
    private ProgressSupport mProgress = new ProgressSupport();
    /**
     * Cursor currently shown in the adapter; each successful showChannels replaces it and closes
     * the previous one.
     */
    private Cursor mChannelCursor;
    /**
     * Outcome of the last channel import: null after success, the failure message after failure;
     * volatile so a value written by one thread is seen by the others.
     */
    private transient volatile String mImportChannelFailMessage;
    /**
     * showChannels reads this when results arrive, so it must be set through setTargetListView
     * before channels are shown.
     */
    private ListView listView;
    /**
     * Bounded at 20 pending tasks and shared with the executor and mProgress.
     */
    private ArrayBlockingQueue<Runnable> workQueue;
    private ThreadPoolExecutor threadExecutor;

    public DataProvider(Core mCore) {
        this.mCore = mCore;

        // Inicializacia Worker Thread Pool Executor
        workQueue = new ArrayBlockingQueue<>(20);
        // The queue is created first so the same instance serves both mProgress and the executor.
        mProgress.setWorkQueueReference(workQueue);

        // One core thread, growing to BACKGROUND_THREADS (cores minus one, at least 1; e.g. 3 on a
        // 4-core device) only once the 20-slot queue is full; extra threads die after 10 idle
        // seconds, and when threads and queue are both full the oldest queued task is dropped for
        // the new one.
        threadExecutor = new ThreadPoolExecutor(1, BACKGROUND_THREADS, 10, TimeUnit.SECONDS, workQueue, new ThreadPoolExecutor.DiscardOldestPolicy());
        // Set before any task is submitted, so every worker thread comes from this factory.
        threadExecutor.setThreadFactory(new LowPriorityThreadFactory("DataProvider"));

    }

    /**
     * Overload 1 Channlu
     */
    boolean updateProgramForDay(Time day, final int channelId, UpdateObserver observer) {
        // Wraps the single id in a one-element array and delegates.
        return updateProgramForDay(day, new int[]{channelId}, observer);
    }

    /**
     * Nacitanie programov pre den a kanaly.
     */
    synchronized boolean updateProgramForDay(final Time day, final int[] channelIds, UpdateObserver observer) {
        DebugLog.d("DataProvider.updateProgramForDay(" + day + ", " + channelIds + ")");

        // Null when the array is empty or every channel already has data for the day; then nothing
        // is queued and the method returns false.
        final ProgramUpdater updater = updateProgramDayTask(day, channelIds);
        if (updater != null) {
            // Observers are attached before the task is queued, so a worker cannot start reporting
            // before they are in place.
            updateProgramDayInitObserver(updater, day, observer);

            executeTask(updater);

            return true;
        }
        return false;
    }

    /**
     * importuje chybajuce program pre zadany den na favorite kanaly
     *
     * @param day programy pre zadany den
     * @return true pokial bol spusteny update task
     */
    boolean updateFavoriteChannels(Time day, UpdateObserver observer) {
        int[] chFavIds;

        // Closed in the finally block on every path, including the early returns.
        Cursor quFavChannels = mCore.getDbHelper().getFavoriteChannels();
        try {
            chFavIds = DbUtil.cursor2IntegerArray(quFavChannels, ChannelColumns.id.toString());
            // No favorites means no task is created, and the result is false.
            if (chFavIds.length == 0) {
                DebugLog.d("DataProvider.updateFavoriteChannels() - no favorite channels to update, sorry");
                mCore.getDbHelper().getChannelsVersion();
                return false;
            }
            final List<Integer> chMissingProgs = new LinkedList<>();
            for (int cFav : chFavIds) {
                // Channels are checked here and again in updateProgramDayTask, which uses the
                // three-argument isProgramForDay.
                if (!mCore.getDbHelper().isProgramForDay(day, cFav)) {
                    chMissingProgs.add(cFav);
                }
            }
            DebugLog.d("DataProvider.updateFavoriteChannels() - missing channels count for "
                    + DateTimeUtil.toDateWithoutYear(day) + ": " + chMissingProgs.size()
                    + " (" + TextUtils.join(",", chMissingProgs) + ")");

            if (chMissingProgs.size() > 0) {
                // Returns whether updateProgramForDay actually queued a task.
                return updateProgramForDay(day, ArraysUtil.toIntArray(chMissingProgs), observer);

            }
        } finally {
            quFavChannels.close();
        }

        return false;
    }



    /**
     * Vytvori updater poslednych zmien programu pre favorite kanaly
     */
    public ProgramUpdatesUpdater updateLastProgramUpdatesTask() {

        // Only builds the updater and does not run it; the favorite ids are read once, when the
        // updater is built.
        final ProgramUpdatesUpdater updater = new ProgramUpdatesUpdater(mCore.getApplicationContext(), mCore.getDbHelper());
        updater.setChannelsIds(mCore.getDbHelper().getFavoriteChannelsIds());
        return updater;

    }

    /**
     * @return ProgramUpdater len pre tie kanaly ktore este nemaju program na zvoleny den, alebo null
     */
    public ProgramUpdater updateProgramDayTask(Time day, int[] channelIds) {
        // An empty request returns null before any database query.
        if (channelIds.length == 0) {
            return null;
        }

        // LinkedHashSet drops repeated ids but keeps first-seen order: {5, 3, 5} with no data for
        // either channel yields [5, 3].
        Set<Integer> requestChans = new LinkedHashSet<>();

        DbHelper dbHelper = mCore.getDbHelper();
        for (int chId : channelIds) {
            if (!dbHelper.isProgramForDay(day, chId, false)) {
                requestChans.add(chId);
            }
        }
        if (requestChans.size() == 0) {
            return null;
        }

        // Uses the current activity as context, unlike updateLastProgramUpdatesTask, which uses
        // the application context.
        Activity ctx = mCore.getCurrentActivity();
        final ProgramUpdater updater = new ProgramUpdater(ctx, mCore.getDbHelper());
        updater.setRequestedChannelsAndDay(ArraysUtil.toIntArray(requestChans), day);
        return updater;

    }

    /**
     * init update observer to track progress
     */
    private void updateProgramDayInitObserver(ProgramUpdater updater, final Time date, UpdateObserver observer) {
        // The caller's observer, when given, is registered ahead of the internal one.
        if (observer != null) {
            updater.registerObserver(observer);
        }

        updater.registerObserver(new UpdateObserver() {
            @Override
            public void onStart() {
                DebugLog.d("DataProvider: Import program started " + DateTimeUtil.toDateWithoutYear(date));

            }

            @Override
            public void onComplete(Object data) {

                // finishTask runs on both completion and failure, balancing the increaseSubtask
                // made in executeTask.
                mProgress.finishTask();
                DebugLog.d("DataProvider: Import program finished " + DateTimeUtil.toDateWithoutYear(date));
            }

            @Override
            public void onFailure(String message, Throwable error) {

                DebugLog.d("DataProvider: Import program failed " + DateTimeUtil.toDateWithoutYear(date) + ": "
                        + DateTimeUtil.toDateWithoutYear(date));

                mProgress.finishTask();
            }

            @Override
            public void onProgress(int progress, Object data) {
                mProgress.setProgressOfCurrentTask(progress);
            }
        });
    }

    /**
     * Target for showChannels; the adapter is looked up on this view each time results arrive.
     */
    public void setTargetListView(ListView listView) {
        this.listView = listView;

    }


    /**
     * Show channels of the country, optionally filtered by search, in the target ListView.
     */
    public void showChannels(final ProjectBaseFragment fragment, final String country, final String search) {
        // Delegates with progress set to true.
        showChannels(fragment, country, search, true);
    }

    /**
     * Show channels of the country, optionally filtered by search, in the target ListView.
     * Channels are loaded in a background task.
     */
    @SuppressLint("StaticFieldLeak")
    public void showChannels(final ProjectBaseFragment fragment, final String country, final String search, final boolean progress) {

        // The cursor is built in doInBackground and handed to onPostExecute through mNewCursor.
        new BaseAsyncTask() {

            public Cursor mNewCursor;

            @Override
            public void doInBackground() {
                final Cursor quChannels = mCore.getDbHelper().getChannels(country);

                // Without a search, the database cursor is shown as is and is not closed here.
                if (search == null) {
                    mNewCursor = quChannels;
                    return;
                }
                // The source row count serves only as the initial capacity; the filtered result
                // may hold fewer rows.
                MatrixCursor mxChannels = new MatrixCursor(quChannels.getColumnNames(), quChannels.getCount());

                // One list is reused for every row; MatrixCursor.addRow copies its values, so
                // clearing the list afterwards does not alter added rows.
                List<Object> row = new ArrayList<>();
                String escapedSearch = StringUtil.escapeForSearch(search);
                while (quChannels.moveToNext()) {
                    row.clear();
                    // Match is a substring test on both strings after escapeForSearch, e.g. a
                    // search "ct" keeps a channel whose escaped name contains "ct".
                    if (StringUtil.escapeForSearch(quChannels.getString(quChannels.getColumnIndex("name"))).contains(escapedSearch)) {
                        // this is necessary for search filter
                        for (int i = 0; i < quChannels.getColumnCount(); i++) {
                            // Only string, integer and null column values are copied; any other
                            // type is logged.
                            if (quChannels.getType(i) == Cursor.FIELD_TYPE_STRING) {
                                row.add(quChannels.getString(i));
                            } else if (quChannels.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                                row.add(quChannels.getInt(i));
                            } else if (quChannels.getType(i) == Cursor.FIELD_TYPE_NULL) {
                                row.add(null);
                            } else {
                                DebugLog.e("DataProvider - unsuported type: " + quChannels.getType(i));

                            }

                        }

                        // copy
                        mxChannels.addRow(row);
                    }
                }

                // The source is closed because its matching rows now live in the MatrixCursor.
                quChannels.close();
                mNewCursor = mxChannels;

            }

            @Override
            public void onPostExecute() {
                // If the fragment is no longer added, the new cursor is closed and the shown list
                // and mChannelCursor stay unchanged.
                if (!fragment.isAdded()) {
                    if (mNewCursor != null) mNewCursor.close();
                    return;
                }

                // The old cursor is kept so it is closed only after the adapter has switched to
                // the new one.
                final Cursor oldchannelcursor = mChannelCursor;
                mChannelCursor = mNewCursor;
                DebugLog.d("DataProvider: showChannels(" + country + "), count: " + mChannelCursor.getCount());

                // DragSortListView wraps the adapter, so the ChannelListAdapter is taken from
                // getInputAdapter instead of getAdapter.
                if (listView instanceof DragSortListView) {
                    channelListAdapter = (ChannelListAdapter) ((DragSortListView) listView).getInputAdapter();
                } else {
                    channelListAdapter = (ChannelListAdapter) listView.getAdapter();
                }

                // On the first load, an adapter is created with no cursor; swapCursor below fills
                // it.
                if (channelListAdapter == null) {
                    channelListAdapter = new ChannelListAdapter(fragment.getActivity(), null);
                    listView.setAdapter(channelListAdapter);
                }

                // Drag and drop is enabled only on the favorites list when no search text is
                // given.
                if ("fav".equals(country)) {
                    //channels shown from search does not support drag & drop
                    channelListAdapter.enableDragAndDrop(search == null || TextUtils.isEmpty(search));

                }

                channelListAdapter.swapCursor(mChannelCursor);


                // A star click reloads the same country and search with progress false; each load
                // installs a new listener.
                channelListAdapter.setOnStarClickListener(new ChannelListAdapter.OnStarClickListener() {
                    @Override
                    public void onStarClick() {
                        showChannels(fragment, country, search, false);
                    }
                });

                // An empty favorites list shows the no-favorites message on the fragment.
                if (channelListAdapter.getCount() == 0 && "fav".equals(country)) {
                    fragment.showEmpty(fragment.getString(R.string.channel_no_fav));
                }

                if (oldchannelcursor != null && !oldchannelcursor.isClosed()) {
                    oldchannelcursor.close();
                }

                // The options menu is refreshed only after unfiltered loads.
                if (search == null) {
                    fragment.requireActivity().invalidateOptionsMenu();
                }

            }
        }.start();
    }

    /**
     * Ensure that channels are imported. If not await the import
     *
     * @return false if import fail
     */
    public boolean checkChannelsAndWaitForImport(final Fragment waitingFragment) {
        // Reads the DbHelper from the Core singleton rather than from mCore.
        DbHelper mDbHelper = Core.getInstance().getDbHelper();
        if (DebugLog.isDebugLoggingEnabled()) {
            DebugLog.d("DataProvider.checkChannelsAndWaitForImport() - called - loaded:" + mDbHelper.isChannelsLoaded() + ", version: " + mDbHelper.getChannelsVersion());
        }

        // load channels
        if (!mDbHelper.isChannelsLoaded() || mDbHelper.getChannelsVersion() <= 0) {
            // Cleared before the lock so that a stale failure does not stop this caller from
            // importing.
            mImportChannelFailMessage = null;
            final String localMessage;
            synchronized (DataProvider.this) {
                DebugLog.d("DataProvider.checkChannelsAndWaitForImport() - CRITICAL SECTION");
                // A thread that waited here while another thread's import succeeded does not
                // import again.
                if (mImportChannelFailMessage == null && (!mDbHelper.isChannelsLoaded() || mDbHelper.getChannelsVersion() <= 0)) {
                    initialChannelImport();
                    DebugLog.d("DataProvider.checkChannelsAndWaitForImport() - ENDED, error: " + mImportChannelFailMessage);
                }
                // Read before the lock is left, as a thread arriving later clears the field.
                localMessage = mImportChannelFailMessage;
            }

            // Failure: the error is posted to the UI thread and false is returned, even when the
            // fragment has no activity to show it.
            if (localMessage != null) {
                DebugLog.d("DataProvider.checkChannelsAndWaitForImport() - failed: " + localMessage);
                if (waitingFragment.getActivity() != null) {
                    // must be out of import channel synchronized, otherwise deadlock
                    waitingFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The error is shown only while the fragment is still added; a
                            // fragment of both types gets showError twice.
                            if (waitingFragment.isAdded()) {
                                if (waitingFragment instanceof IProgramFragment) {
                                    ((IProgramFragment) waitingFragment).showError(localMessage);
                                }
                                if (waitingFragment instanceof ProjectBaseFragment) {
                                    ((ProjectBaseFragment) waitingFragment).showError(localMessage);
                                }
                            }
                        }
                    });
                }
                return false;
            }
        }
        // Reached when channels were already loaded with a positive version, or when the import
        // left no failure message.
        DebugLog.d("DataProvider.checkChannelsAndWaitForImport() - COMPLETED");
        return true;
    }

    /**
     * Inicialny import kanalov.<br/>
     * Import bezi synchronne vo volajucom vlakne; pri chybe sa nastavi mImportChannelFailMessage.
     */
    public synchronized void initialChannelImport() {
        // Synchronized on the same instance as the critical section in
        // checkChannelsAndWaitForImport; the lock is reentrant, so calling from there does not
        // block.
        DebugLog.d("DataProvider.initialChannelImport() - CALLED");

        // Takes the DbHelper first and the context second, the reverse of the other updaters.
        final ChannelUpdater task = new ChannelUpdater(mCore.getDbHelper(), mCore.getApplicationContext());
        // Because the task runs in this thread, these callbacks fire before the method returns, so
        // mImportChannelFailMessage is already set when the caller reads it.
        task.registerObserver(new UpdateObserver() {
            @Override
            public void onStart() {
                DebugLog.d("DataProvider.initialChannelImport() - STARTED");
            }


            @Override
            public void onComplete(Object data) {
                // Success clears any earlier message and sends msg_list through the global
                // handler.
                mImportChannelFailMessage = null;
                mProgress.finishTask();

                SL.get(GlobalHandlerService.class).sendEmptyMessage(R.id.msg_list);
                DebugLog.d("DataProvider.initialChannelImport() - FINISHED");
            }

            @Override
            public void onFailure(String message, Throwable error) {
                mProgress.finishTask();

                // A non-null message is what makes checkChannelsAndWaitForImport return false.
                mImportChannelFailMessage = message;

                DebugLog.d("DataProvider.initialChannelImport() - FAILED: " + mImportChannelFailMessage);

            }

            @Override
            public void onProgress(int progress, Object data) {
                mProgress.setProgressOfCurrentTask(progress);
            }
        });

        // runs synchronously in the calling thread
        task.run();

    }

    /**
     * Detaches the current cursor from the adapter; does nothing when showChannels never set one
     * up.
     */
    public void destroy() {
        if (channelListAdapter != null) {
            channelListAdapter.swapCursor(null);
        }

    }

    /**
     * Queues a program updater on the pool and accounts for it in mProgress.
     */
    public void executeTask(Runnable updater) {
        // reset progress when queue is empty
        if (workQueue.size() == 0 && threadExecutor.getActiveCount() == 0) {
            DebugLog.d("DataProvider: call mProgress.forcefinishAll()");
            mProgress.forcefinishAll();
        }
        DebugLog.d("DataProvider: new task queued: " + updater.getClass().getName() + ", "
                + threadExecutor.getTaskCount() + ", " + threadExecutor.getLargestPoolSize() + "; " + workQueue.size());

        threadExecutor.execute(updater);
        // Each queued task adds one subtask, which its observer's finishTask later ends.
        mProgress.increaseSubtask();

    }

    /**
     * clear all pending requests on worker queue
     */
    public void clearWorkerQueue() {
        DebugLog.d("DataProvider.clearWorkerQueue()");
        // Removes only tasks still waiting in the queue; tasks already running continue.
        threadExecutor.getQueue().clear();
    }


}
