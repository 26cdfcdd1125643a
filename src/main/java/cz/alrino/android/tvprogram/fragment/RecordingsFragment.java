/*
 * Shows the signed-in user's TV recordings as a filterable list with sticky headers, and lets each
 * one be opened, played, downloaded or deleted. Resume, swipe-to-refresh, refresh() and a saved
 * play position all reload through checkLoggedAndLoadData, which either fetches the list or starts
 * an automatic sign-in whose onSignedIn callback loads it. Playback records the recording id in
 * mLastPlayRecordingId, and the player's result comes back through onActivityResult, which saves
 * the returned position on the server and in mRecordings. mUpdatingStopped links these steps: it
 * blocks the reload in onResume until the position save answers, and that answer then reloads the
 * list itself. Deleting can be undone: rows leave the adapter at once, the helper's remove
 * callback sends the server delete, and its cancel callback puts the rows back.
 */
package cz.alrino.android.tvprogram.fragment;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evernote.android.state.State;
import com.evernote.android.state.StateSaver;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.smartexecutor.ApiService;
import cz.alrino.android.smartexecutor.CallApiListener;
import cz.alrino.android.smartexecutor.exception.ApiException;
import cz.alrino.android.smartexecutor.request.parent.Request;
import cz.alrino.android.smartexecutor.request.parent.Response;
import cz.alrino.android.tvprogram.DownloadBroadcastReceiver;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.ProgramDetailActivity;
import cz.alrino.android.tvprogram.activity.ProgramListActivity;
import cz.alrino.android.tvprogram.activity.VideoPlayerActivity;
import cz.alrino.android.tvprogram.api.RecordingDelRequest;
import cz.alrino.android.tvprogram.api.RecordingDownloadRequest;
import cz.alrino.android.tvprogram.api.RecordingSavePostRequest;
import cz.alrino.android.tvprogram.api.RecordingsRequest;
import cz.alrino.android.tvprogram.common.PlayVideoHelper;
import cz.alrino.android.tvprogram.common.SignProjectBaseActivity;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.DateTimeUtil;
import cz.alrino.android.tvprogram.core.ISignRequired;
import cz.alrino.android.tvprogram.exception.ServerApiError;
import cz.alrino.android.tvprogram.fragment.flexible.RecordingsAdapter;
import cz.alrino.android.tvprogram.helpers.AddRemoveOperationHelper;
import cz.alrino.android.tvprogram.helpers.LepsiTVPlayerSupport;
import cz.alrino.android.tvprogram.model.ErrorResponse;
import cz.alrino.android.tvprogram.model.Recording;
import cz.alrino.android.tvprogram.model.Recordings;
import cz.alrino.android.tvprogram.service.RemoteConfig;
import cz.alrino.android.tvprogram.view.HintView;
import cz.alrino.android.util.IntentUtils;

import eu.davidea.fastscroller.FastScroller;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.adapters.RecylerViewAdapter;
import eu.inmite.android.fw.helper.AHelper;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.view.recycler.DividerItemDecoration;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Nahrávky fragment
 */
public class RecordingsFragment extends ProjectBaseFragment implements SwipeRefreshLayout.OnRefreshListener, IRefreshable, ISignRequired, SearchView.OnQueryTextListener {

    /**
     * Static, so every instance shares it for the life of the process: once the hint is dismissed
     * or its action is used, later resumes do not show it again until the process restarts.
     */
    static private boolean sRecordingsHintDisplayed = false;

    @BindView(R.id.list)
    RecyclerView vList;

    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout vRefresh;

    @BindView(R.id.hint_view)
    HintView vHint;

    /**
     * Created in onViewCreated, so it is null before the view exists; onPrepareOptionsMenu checks
     * for that.
     */
    private RecordingsAdapter mAdapter;

    /**
     * Holds the one pending undoable delete; deleteRecording finishes the previous one before it
     * creates a replacement.
     */
    private AddRemoveOperationHelper mHelper;

    // id of the recording whose playback was started last
    @State
    int mLastPlayRecordingId;
    /**
     * True while a play position is being saved to the server, so onResume does not reload the
     * list before the save lands; both the success and the failure callback set it back to false.
     */
    private boolean mUpdatingStopped;

    /**
     * Last list received from the server, also handed to the adapter; it stays null until the
     * first load answers, and updateCachedRecording checks for that.
     */
    private List<Recording> mRecordings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);

        // Restore previous state
        StateSaver.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save state
        StateSaver.saveInstanceState(this, outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        DebugLog.d("Record ingsFragment.onStart()");

        ProgramListActivity.forceReloadProgram();
    }

    @Override
    public void onResume() {
        super.onResume();

        DebugLog.d("RecordingsFragment.onResume()");

        // Analytics
        AHelper.sendView("/Recordings");

        // update data (if user back from player)
        if (false == mUpdatingStopped) {
            // skip while search view is active
            if (false == (getProjectActivity().isSearchViewActive())) {
                // Reached only when no position save is in flight and the search view is closed,
                // so a filtered list is not replaced by a fresh load.
                checkLoggedAndLoadData();
            }
        }

        // The hint is set up only when remote config supplies its text; the flag is set only from
        // the listener, so until the user dismisses the hint or taps its action, each resume shows
        // it again.
        if (sRecordingsHintDisplayed == false) {
            if (SL.get(RemoteConfig.class).getRecordingsHint() != null) {
                vHint.setMessage(SL.get(RemoteConfig.class).getRecordingsHint());
                if (SL.get(RemoteConfig.class).getRecordingsHintUrl() != null) {
                    vHint.setActionButtonText(R.string.more_info);
                }
                // Without a URL the action button stays hidden; dismissing still counts.
                vHint.setEventListener(new HintView.EventListener() {
                    @Override
                    public void onDismissButtonClicked() {
                        sRecordingsHintDisplayed = true;
                    }

                    @Override
                    public void onActionButtonClicked() {
                        sRecordingsHintDisplayed = true;

                        // Reads the URL again at click time; the button only gets its text when a
                        // URL was present at setup.
                        IntentUtils.openBrowser(requireContext(), SL.get(RemoteConfig.class).getRecordingsHintUrl());
                    }
                });
                vHint.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(R.layout.fragment_recycler_view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills vList, vRefresh and vHint, so it must run before any of them is used below.
        ButterKnife.bind(this, view);

        Core.getInstance(getActivity());

        getProjectActivity().getSupportActionBar().setTitle(getResources().getString(R.string.main_recordings));

        // LIST
        vRefresh.setOnRefreshListener(this);

        mAdapter = new RecordingsAdapter(mContext);
        mAdapter.setEventListener(new RecylerViewAdapter.AbstractViewItemEventListener<Recording>() {
            @Override
            public void onClick(Recording data, int resId) {
                // resId tells which child view of the row was clicked: the program box opens the
                // detail, and the play button starts playback.
                if (resId == R.id.program_box) {
                    openDetail(data);
                }
                if (resId == R.id.play_button) {
                    AHelper.sendEvent("recordings", "play", "listThumbnail", 0);
                    playVideo(data);
                }
            }

            @Override
            public void onCreateOverflowMenu(MenuInflater inflater, Menu menu, Recording data) {
                inflater.inflate(R.menu.recording_item, menu);
                // Each option is shown only when the recording allows it; the cancel item is
                // titled as cancelling a planned recording for one that is not yet playable, and
                // as deleting it otherwise.
                menu.findItem(R.id.play).setVisible(data.isPlayable());
                menu.findItem(R.id.download).setVisible(data.isDownloadable());
                menu.findItem(R.id.share).setVisible(data.isSharable());
                menu.findItem(R.id.cancel).setTitle(data.isBeforePlayable() ? R.string.program_record_cancel : R.string.recording_delete);
            }

            @Override
            public boolean onOverflowMenuItemSelected(MenuItem menuItem, Recording data) {
                if (menuItem.getItemId() == R.id.play) {
                    AHelper.sendEvent("recordings", "play", "listContextMenu", 0);
                    playVideo(data);
                }

                if (menuItem.getItemId() == R.id.download) {
                    // The API answers with the recording's file URL, which is then handed to the
                    // system DownloadManager.
                    showProgressTop();
                    mApi.callApi(new RecordingDownloadRequest(data.getId()), new CallApiListener<String, Void>(RecordingsFragment.this) {
                        @Override
                        public void onApiCallResponse(String url) {
                            Toast.makeText(getContext(), R.string.recording_downoad_started, Toast.LENGTH_LONG).show();
                            hideProgress();

                            // enqueue download
                            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                            req.allowScanningByMediaScanner();
                            req.setTitle(data.getName());
                            req.setDescription(getString(R.string.recording_downloading));
                            req.setVisibleInDownloadsUi(true);
                            // Keeps the system notification visible while the download runs and
                            // after it completes.
                            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            ((DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(req);

                            DownloadBroadcastReceiver.register(getContext());
                        }
                    });
                }

                if (menuItem.getItemId() == R.id.share) {

                }

                if (menuItem.getItemId() == R.id.cancel) {
                    deleteRecording(data);
                    AHelper.sendEvent("recordings", "delete", "listContextMenu", 0);
                }

                // Returns true for every item, so each selection counts as handled, including
                // items that nothing here reacts to.
                return true;
            }
        });

        // list
        vList.setHasFixedSize(true);
        vList.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));

        vList.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.recycler_divider, false, false));
        vList.setAdapter(mAdapter);

        // Headers
        mAdapter.showAllHeaders();
        // Headers are shown from the first layout and stick to the top while the list scrolls.
        mAdapter.setDisplayHeadersAtStartUp(true);
        mAdapter.setStickyHeaders(true);


        // Fast scroller
        mAdapter.setFastScroller((FastScroller) getView().findViewById(R.id.fast_scroller));

        // show fast scroller while scrolling, hide it when idle
        vList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The fast scroller view's handler carries the delayed hide, so each state change
                // first drops anything posted to it before.
                Handler h = mAdapter.getFastScroller().getHandler();
                // When scrolling stops and the user is not dragging the fast scroller, it is
                // hidden after 2000 ms; any other state cancels that hide and shows it at once.
                // Example: a fling ends at idle, then a touch within 2 s changes the state to
                // dragging, which removes the pending hide before it runs.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !mAdapter.isFastScrolling()) {
                    DebugLog.d("RecordingsFragment.onScoll - IDLE");

                    // hide scroller
                    h.removeCallbacksAndMessages(null);
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.getFastScroller().setVisibility(View.GONE);
                        }
                    }, 2000L);
                } else {
                    DebugLog.d("RecordingsFragment.onScoll - SCROLLIG: " + newState );

                    // show scroller
                    h.removeCallbacksAndMessages(null);
                    mAdapter.getFastScroller().setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void openDetail(Recording data) {
        // Opens the program detail at the recording's channel and start time.
        ProgramDetailActivity.callProgramDetailActivity(requireActivity(), data.getChannelId(), data.getStart().getTime());
    }

    private void playVideo(Recording data) {
        // Stored before either path so onActivityResult knows which recording a returned position
        // belongs to; as an @State field it survives recreation of the fragment while the player
        // is in front.
        mLastPlayRecordingId = data.getId();
        // With the player feature installed, playback goes there by play id and no result is
        // requested, so this path brings no position back through onActivityResult.
        if (LepsiTVPlayerSupport.INSTANCE.isPlayerFeatureInstalled()) {
            LepsiTVPlayerSupport.INSTANCE.openActivityForPlay(requireActivity(), data.getPlayId());
            return;
        }
        // Without the player: the recording's file in VideoPlayerActivity, which returns the position
        mApi.callApi(new RecordingDownloadRequest(data.getId()), new CallApiListener<String, Void>(this) {
            @Override
            public void onApiCallResponse(String url) {
                Intent intent = VideoPlayerActivity.createIntent(requireActivity(), url, null);
                intent.putExtra("recordingId", data.getId());
                // Lets the player start at the position last saved for this recording.
                intent.putExtra("startPositionInS", data.getPlayPositionInS());
                // 1568 must match the request code checked in onActivityResult, or the returned
                // position is ignored.
                startActivityForResult(intent, 1568);
            }
        });
    }

    private void deleteRecording(Recording recording) {
        // finish previous pending operation
        if (mHelper != null) {
            // Lets the previous pending delete finish before mHelper is replaced by a new one.
            mHelper.forceFinish();
        }

        // remove operation which can be cancelled (and the item restored)
        mHelper = new AddRemoveOperationHelper(mContext, requireView(), 0);
        mHelper.setRemoveText(R.string.recording_deleted);
        mHelper.addOperationCallback(new AddRemoveOperationHelper.IAddRemoveCallback() {
            // Operation cancelled: restore deleted items in adapter
            @Override
            protected void onCancelOperation(int viewId) {
                super.onCancelOperation(viewId);

                // Puts back the rows taken out in removeItemAndRepeatingItems, then clears the
                // bin.
                mAdapter.restoreDeletedItems();
                mAdapter.emptyBin();
            }

            // Operation confirmed: empty bin and delete recording on the server
            @Override
            protected void onRemoveOperation(int viewId) {
                DebugLog.d("RecordingsFragment.onRemoveOperation() - rec:" + recording.getName());

                super.onRemoveOperation(viewId);

                // The rows stay removed and the bin is cleared; only now does the delete go to the
                // server, and it carries only the chosen recording.
                mAdapter.emptyBin();
                mApi.callApi(new RecordingDelRequest(recording), new CallApiListener<ErrorResponse, Void>(RecordingsFragment.this) {
                    @Override
                    public void onApiCallResponse(ErrorResponse data) {
                        DebugLog.d("RecordingsFragment.deleteRecording() - on api call response: SUCCESS");
                    }
                });
            }
        });


        DebugLog.d("RecordingsFragment.onRemoveOperation() - rec:" + recording.getName() + " - REMOVE ITEM");

        // remove current item and its repeated items
        removeItemAndRepeatingItems(recording);

        // The rows are already gone from the adapter when the helper starts its operation; the
        // callbacks above then either restore them or delete on the server.
        mHelper.remove();
    }

    private void removeItemAndRepeatingItems(Recording recording) {
        // Removes the chosen row first; then, for a planned (not yet playable) repeated recording
        // with a series id, each planned recording of the same series in mRecordings is removed
        // too. Example: cancelling one of three upcoming episodes of one series removes all three
        // rows, while already recorded episodes of that series stay.
        int rpos = mAdapter.getRecordingPosition(recording);
        mAdapter.removeItem(rpos);

        if ((recording.isRepeated() && recording.isBeforePlayable()) && recording.getSeriesId() != null) {
            for (Recording rec : mRecordings) {
                if (rec.isBeforePlayable() && recording.getSeriesId().equals(rec.getSeriesId())) {
                    DebugLog.v("RecordingsFragment.removeItemAndRepeatingItems() - " + rec.getName() + " - " + DateTimeUtil.formatTime(rec.getStart()));

                    rpos = mAdapter.getRecordingPosition(rec);
                    mAdapter.removeItem(rpos);
                }
            }
        }
    }

    /**
     * Get data or automatic sign in
     */
    private void checkLoggedAndLoadData() {
        // A signed-in user gets the list at once; otherwise automatic sign-in starts, and
        // onSignedIn loads the list or onSignedInFailed leaves the screen.
        if (SL.get(Config.class).isUserSignedIn()) {
            loadData();
        } else {
            // auto sign in
            ((SignProjectBaseActivity) requireActivity()).signInAuto();
        }
    }

    /**
     * Load recordings from the server
     */
    private void loadData() {
        DebugLog.d("RecordingsFragment.loadData()");

        // Zobraz animaci pokud list obsahuje data
        boolean hasItems = mAdapter.getItemCount() > 0;
        // hasItems decides how progress is shown; when rows are already present, the item animator
        // is dropped so that replacing the data does not animate.
        showProgress(hasItems);
        if (hasItems) {
            vList.setItemAnimator(null);
        }

        mApi.callApi(new RecordingsRequest(), new CallApiListener<Recordings, Void>(this) {
            @Override
            public void onApiCallResponse(Recordings data) {

                // Kept before setData so updateCachedRecording and removeItemAndRepeatingItems
                // work on the same list the adapter shows.
                mRecordings = data.getRecordings();
                mAdapter.setData(mRecordings);

                // An empty list shows the empty message; a non-empty one hides the progress and
                // invalidates the menu so onPrepareOptionsMenu can show the empty-recordings item.
                if (mRecordings.size() == 0) {
                    DebugLog.d("RecordingsFragment.loadData() - LOADED - no recordings");

                    showEmpty(getString(R.string.recordings_empty));
                } else {
                    DebugLog.d("RecordingsFragment.loadData() - LOADED");
                    hideProgress();

                    // refresh options menu
                    requireActivity().invalidateOptionsMenu();
                }

                // Stops the swipe-refresh spinner in both cases.
                vRefresh.setRefreshing(false);
            }

            @Override
            public void onApiCallRequestError(ApiException e) {
                // super runs first and keeps the base listener's error handling; a 401 from the
                // server also signs the user out, and invalidating the menu then hides the
                // sign-out item.
                super.onApiCallRequestError(e);

                if (e instanceof ServerApiError) {
                    int err = ((ServerApiError) e).getErrorCode();
                    if (err == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        DebugLog.d("RecordingsFragment.loadData() - HTTP_UNAUTHORIZED - logout user");

                        // logout user
                        ((SignProjectBaseActivity) requireActivity()).signOutAndRevokeAccess();

                        // refresh options menu
                        requireActivity().invalidateOptionsMenu();
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the player's request code is read as a result carrying a position.
        if (requestCode == 1568) {
            // onActivityResult runs before onResume, so the position is handled before the list
            // would reload.
            DebugLog.d("RecordingsFragment.onActivityResult() - video position: " + mLastPlayRecordingId);

            // save play position returned by the player
            updateCachedRecording( mLastPlayRecordingId, PlayVideoHelper.getPositionFromIntentInS( data));
        }

        // Runs for every result, not only the player's: if the user got signed out in the
        // meantime, the activity is closed.
        if (SL.get(Config.class).isUserSignedIn() == false) {
            requireActivity().finish();
        }
    }

    private void updateCachedRecording(int recordingId, int positionInS) {
        // A negative position means there is nothing to save; nothing changes, not even
        // mUpdatingStopped.
        if (positionInS < 0) {
            return; // no update here
        }

        // Set here so the onResume that follows skips its reload; the save callback reloads
        // instead, once the server holds the new position.
        mUpdatingStopped = true;

        // (1) update server cache
        SL.get(ApiService.class).callApi(new RecordingSavePostRequest(recordingId, positionInS), new CallApiListener<Void, Void>() {

            @Override
            public void onApiCallResponse(Void data) {
                DebugLog.d("RecordingsFragment.updateCachedRecording() - save position " + positionInS + "s for recording " + recordingId);

                mUpdatingStopped = false;
                // Reloads only after the server accepted the position, so the fresh list already
                // shows it.
                checkLoggedAndLoadData();
            }

            @Override
            public void onFail(Request<Void, Void> request, Response<Void> response) {
                // a failed save must not stop the reloads on resume for good
                mUpdatingStopped = false;
            }
        });

        // (2) update local cached list
        if (mRecordings != null) {
            try {
                // Finds the row through a Recording built from the id, so matching relies on
                // Recording.equals. If the id is absent, indexOf gives -1, get throws and the
                // catch logs it, leaving the list unchanged; e.g. id 42 not in the list gives pos
                // -1, then an IndexOutOfBoundsException.
                int pos = mRecordings.indexOf(new Recording(recordingId));
                mRecordings.get(pos).setPlayPositionInS(positionInS);
                mAdapter.notifyItemChanged(pos);
            } catch (Exception ex) {
                DebugLog.wtf("RecordingsFragment.updateCachedRecording() failed", ex);
            }
        } else {
            DebugLog.i("RecordingsFragment.updateCachedRecording() - mRecordings is not loaded yet");
        }
    }

    @Override
    public void refresh() {
        checkLoggedAndLoadData();
    }

    // SwipeRefreshLayout.OnRefreshListener
    @Override
    public void onRefresh() {
        // Swipe-to-refresh takes the same sign-in check and load path as refresh().
        checkLoggedAndLoadData();
    }

    // OPTION MENU
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.recordings_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // visible only when the list has items
        menu.findItem(R.id.empty_recordings).setVisible(mAdapter != null && mAdapter.getItemCount() > 0);
        // The sign-out item is shown only while a user is signed in.
        menu.findItem(R.id.sign_out).setVisible(SL.get(Config.class).isUserSignedIn());

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // If item not handled ..
        if( item.getItemId() != R.id.sign_out) {
            // ..call super (it handles item click)
            return super.onOptionsItemSelected(item);
        }
        // Only sign_out is handled here: it signs out, leaves the screen and consumes the event.
        AHelper.sendEvent( "click", "Recordings/OptionsMenu", "signout", null);

        // sign out
        ((SignProjectBaseActivity) getActivity()).signOutAndRevokeAccess();

        // go back
        getProjectActivity().goToBack();

        return true;
    }
    // ISignRequired
    @Override
    public void onSignedIn(GoogleSignInAccount googleSignInAccount) {
        // Called once sign-in succeeds, so the list loads without another sign-in check.
        loadData();
    }

    @Override
    public void onSignedInFailed(Status status) {
        DebugLog.d("RecordingsFragment.onSignedInFailed - status: " + status.getStatusCode() + "; " + status.getStatusMessage() );

        // A toast appears only for a non-empty message; the screen is left either way, as long as
        // the fragment still has its activity.
        if (TextUtils.isEmpty(status.getStatusMessage()) == false) {
            Toast.makeText(getActivity(), status.getStatusMessage(), Toast.LENGTH_SHORT).show();
        }

        // go back
        if (getProjectActivity() != null) {
            getProjectActivity().goToBack();
        }
    }

    // SearchView for data filter
    @Override
    public boolean onQueryTextChange(String newText) {

        // Filter only when changed
        if (mAdapter.hasNewFilter(newText)) {
            // The filter is replaced and applied only when the text differs from the current one,
            // with a 100 ms delay; swipe-to-refresh stays disabled while any filter is active.
            mAdapter.setFilter(newText);
            mAdapter.filterItems( 100L);
        }

        // If search view clear: enable refresh
        vRefresh.setEnabled( ! mAdapter.hasFilter());

        return true; // handled event
    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling, because
        // filtering already happens as the text changes.
        return false;
    }
}
