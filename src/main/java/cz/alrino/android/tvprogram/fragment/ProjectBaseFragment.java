/*
 * Base for the app's fragments. Each fragment is registered with the global handler service from
 * attach to detach, so handleMessage receives app-wide messages; this class ignores them by
 * returning false. createView wraps a layout with a progress overlay, and the showProgress,
 * showError, showEmpty and hideProgress methods drive that overlay, so createView must run before
 * any of them. API request and connection errors are shown as error messages on the overlay. On
 * each resume, checkIfRoot re-evaluates whether the action bar shows an Up arrow.
 */
package cz.alrino.android.tvprogram.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.smartexecutor.AbstractApiService;
import cz.alrino.android.smartexecutor.ApiService;
import cz.alrino.android.smartexecutor.exception.ApiException;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.common.ProjectBaseActivity;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.fragment.BaseFragment;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.fw.view.ProgressStatusView;

public class ProjectBaseFragment extends BaseFragment implements Handler.Callback, AbstractApiService.CallApiErrorListener {


    /**
     * Counts checkIfRoot calls over the fragment's whole life and is never reset, which caps the
     * delayed rechecks.
     */
    private int mRootCheckCounter;
    private ProgressStatusView vProgressView;
    protected ApiService mApi;

    protected ProjectBaseActivity getProjectActivity() {
        return (ProjectBaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = SL.get(mContext, ApiService.class);
    }

    @Override
    public void onAttach(Context context) {
        DebugLog.d("ProjectBaseFragment.onAttach() - " + this);
        super.onAttach(context);
        // Registering here is what routes shared handler messages to handleMessage; onDetach
        // removes the listener, so messages stop after detach.
        SL.get(mContext, GlobalHandlerService.class).addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        SL.get(mContext, GlobalHandlerService.class).removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        checkIfRoot();
    }

    /**
     * The Up arrow is shown when the fragment back stack has entries or the activity is not the
     * task root. Trace from the first resume: the counter starts at 0, so rechecks run after 0,
     * 100, … 900 ms, ten checks in all. When the counter reaches 10, the chain stops. Each later
     * resume performs one check, and its follow-up is skipped.
     */
    private void checkIfRoot() {
        try {
            DebugLog.v(getClass().getSimpleName() + ".checkIfRoot(), backstack:" + getFragmentManager().getBackStackEntryCount() + ", root: " + getProjectActivity().isTaskRoot());
            getProjectActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(getFragmentManager().getBackStackEntryCount() > 0 || !getProjectActivity().isTaskRoot());
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mRootCheckCounter < 10 && isAdded()) {
                        checkIfRoot();
                    }
                }
            }, mRootCheckCounter * 100);
        } catch (Throwable e) {
            // no problem
        }
        // Incremented even when the check threw, for example on a null view or action bar, so
        // failures still count toward the limit of ten.
        mRootCheckCounter++;
    }


    /**
     * The layout and the progress overlay are both inflated into a match-parent FrameLayout. The
     * overlay goes in last, so it is drawn on top.
     */
    View createView(int resource) {
        FrameLayout v = new FrameLayout(requireActivity());
        v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        inflater.inflate(resource, v, true);
        // Inflating with attachToRoot true returns the FrameLayout itself, so the overlay is then
        // looked up by its id.
        vProgressView = (ProgressStatusView) inflater.inflate(R.layout.view_progress, v, true).findViewById(R.id.progress_status_view);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void showProgress() {
        vProgressView.showProgress();
    }

    public void showProgress(boolean topProgressOnly) {
        vProgressView.showProgress(topProgressOnly);
    }

    public void showProgressTop() {
        vProgressView.showProgressTop();
    }

    public void showProgress(CharSequence message) {
        vProgressView.showProgress(message);
    }

    public void showProgressTransparent(CharSequence message) {
        vProgressView.showProgress(message, true);
    }

    public void showError(CharSequence message) {
        vProgressView.showError(message, 0);
    }

    /**
     * An empty list is shown through the overlay's error state, carrying the given message.
     */
    public void showEmpty(CharSequence messageEmpty) {
        vProgressView.showProgress();
        vProgressView.showError(messageEmpty, 0);
    }

    public void hideProgress() {
        vProgressView.hideAll();
    }

    @Override
    public boolean onBackPressed(boolean fromHost) {
        hideProgress();
        return super.onBackPressed(fromHost);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu_AllPrograms asks the activity to show all favourite channels, then still passes the
        // item on, so the superclass's result decides whether it counts as consumed.
        if (item.getItemId() == R.id.menu_AllPrograms) {
            getProjectActivity().displayAllFavChannels();
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // By default no message is handled; subclasses such as CurrentProgramFragment override
        // this.
        return false;
    }

    @Override
    public void onApiCallRequestError(ApiException apiException) {
        // Falls back to a generic failure text when the exception carries no user message.
        showError(apiException.getUserMessage() != null ? apiException.getUserMessage() : getString(R.string.error_operation_failed));
    }

    @Override
    public void onApiCallConnectionError(AbstractApiService.Error error) {
        showError(error.getUserMessage());
    }
}
