/*
 * Shows the list of channel groups, each of which opens a ChannelListFragment for that group. A
 * background loader reads the category cursor and three channel counts from the database.
 * onLoadFinished then wraps the category rows between synthetic favorites, optional recordable and
 * "all" rows in a MergeCursor and hands it to the adapter. The counts are kept in fields that the
 * hint and the options menu read after each load. The loader is created in onStart, forced again
 * on every resume or refresh, and destroyed together with the adapter's cursor in onDestroyView.
 */
package cz.alrino.android.tvprogram.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.Hint;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.model.ChannelColumns;
import cz.alrino.android.tvprogram.service.HintService;
import cz.alrino.android.tvprogram.service.RemoteConfig;
import cz.alrino.android.tvprogram.view.ChannelGroupView;
import cz.alrino.android.tvprogram.view.HintView;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.AHelper;
import eu.inmite.android.fw.helper.WrappedAsyncTaskLoader;
import eu.inmite.android.fw.interfaces.IRefreshable;

public class ChannelGroupListFragment extends ProjectBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, IRefreshable {

    /**
     * Every row is inflated from item_channel_group_list, and its root must be a ChannelGroupView
     * because bindView casts to it and passes it the cursor already positioned on that row.
     */
    public static class ChannelGroupsAdapter extends CursorAdapter {
        public ChannelGroupsAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Passing a null parent means the item root is not attached here; the ListView adds it
            // itself.
            return LayoutInflater.from(context).inflate(R.layout.item_channel_group_list, null, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((ChannelGroupView) view).setCursor(cursor);
        }
    }

    @BindView(R.id.vList)
    ListView vList;
    @BindView(R.id.vHint)
    HintView vHint;

    private ChannelGroupsAdapter mAdapter;

    /**
     * These counts are written by the loader on its background thread and read on the main thread
     * after delivery. They stay zero until the first load completes.
     */
    private long mFavChannelsCount;
    private long mRecordableChannelsCount;
    private int mAllChannelsCount;

    /** The loader's category cursor inside the adapter's merged cursor. */
    private Cursor mCategoryCursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new ChannelGroupsAdapter(mContext, null, false);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(R.layout.fragment_channel_list_with_hint);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        vList.setAdapter(mAdapter);
        getProjectActivity().getSupportActionBar().setTitle(R.string.channels_groups_title);
    }

    /**
     * The hint shows when it has not yet been dismissed, or whenever there are no favorites. For
     * example, with zero favorites the no-favorites message appears even after dismissal, because
     * the count check alone satisfies the condition.
     */
    private void displayHint() {
        HintService hintService = SL.get(HintService.class);
        if (hintService.isHintShowable(Hint.CHANNEL_GROUPS_LIST) || mFavChannelsCount == 0) {
            vHint.setVisibility(View.VISIBLE);
            if (mFavChannelsCount == 0) {
                vHint.setMessage(R.string.help_no_fav_channel);
            } else {
                vHint.setMessage(R.string.help_fav_channel);
            }
            vHint.setEventListener(new HintView.EventListener() {
                @Override
                public void onDismissButtonClicked() {
                    SL.get(HintService.class).setHintShowed(Hint.CHANNEL_GROUPS_LIST);
                }

                @Override
                public void onActionButtonClicked() {
                }
            });
        }
    }

    @OnItemClick(R.id.vList)
    public void openGroup(AdapterView<?> adapterView, View view, int pos, long id) {
        // getItem returns the merged cursor moved to pos. With recording enabled, pos 0 is
        // favorites, pos 1 is recordable, then come the categories, with "all" last.
        Cursor cursor = (Cursor)mAdapter.getItem(pos);
        Bundle bundle = ChannelListFragment.getFragmentBundle(cursor.getString(cursor.getColumnIndex(ChannelColumns.country.toString())),
                cursor.getString(cursor.getColumnIndex(ChannelColumns.category.toString())));

        getProjectActivity().replaceFragment(ChannelListFragment.class, bundle, true);
    }

    @Override
    public void onStart() {
        // initLoader reuses an existing loader with this id or builds one through onCreateLoader.
        // onResume relies on it having run, because it fetches the loader by the same id.
        getActivity().getSupportLoaderManager().initLoader(R.id.loader_channels, null, this);
        super.onStart();
    }

    @Override
    public void onResume() {
        AHelper.sendView("/ChannelList");

        // Forcing a load on every resume runs loadInBackground again, so the counts and categories
        // are re-read each time the screen returns.
        getActivity().getSupportLoaderManager().getLoader(R.id.loader_channels).forceLoad();
        super.onResume();
    }

    public void refresh() {
        // Only an attached fragment has an activity whose loader manager can be asked for the
        // loader.
        if (isAdded()) {
            getActivity().getSupportLoaderManager().getLoader(R.id.loader_channels).forceLoad();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The progress indicator shown here is hidden only when a non-empty category cursor
        // arrives in onLoadFinished.
        showProgress();
        return new WrappedAsyncTaskLoader<Cursor>(mContext) {
            @Override
            public Cursor loadInBackground() {
                DbHelper dbHelper = Core.getInstance().getDbHelper();
                // This check runs before any count is read, so the counts and categories are taken
                // after it returns.
                Core.getInstance().getDataProvider().checkChannelsAndWaitForImport(ChannelGroupListFragment.this);
                mAllChannelsCount = dbHelper.getChannelsCount();
                mFavChannelsCount = dbHelper.getFavChannelsCount();
                mRecordableChannelsCount = dbHelper.getRecordableChannelsCount();

                return dbHelper.getChannelCategories();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // An empty category cursor or a detached fragment leaves the adapter, hint and menu
        // untouched.
        if (isAdded() && cursor.getCount() > 0) {
            hideProgress();
            cursor.moveToFirst();

            cursor.getString(cursor.getColumnIndex(ChannelColumns.country.toString()));

            // MatrixCursor rows are laid out by position against the category cursor's columns, so
            // each Object array must follow that cursor's column order. The "fav" and "rec" values
            // match the strings ChannelListFragment compares its country argument with.
            MatrixCursor mxc = new MatrixCursor(cursor.getColumnNames());
            mxc.addRow(new Object[] { -1, getString(R.string.channel_favorites), "fav", mFavChannelsCount });
            if (SL.get(RemoteConfig.class).isRecordingEnabled()) {
                mxc.addRow(new Object[]{ -1, getString(R.string.channel_recordable, getString(R.string.tvprovider)), "rec", mRecordableChannelsCount });
            }
            MatrixCursor mxc2 = new MatrixCursor(cursor.getColumnNames());
            mxc2.addRow(new Object[] { 0, getString(R.string.channel_all), "all", mAllChannelsCount });
            // The merged order is favorites, then recordable if enabled, then the categories, then
            // "all". With recording enabled and 3 categories, that gives 6 rows.
            MergeCursor mc = new MergeCursor(new Cursor[] { mxc, cursor, mxc2 });

            // The replaced merged cursor is closed, unless it wraps this same category cursor,
            // which the loader delivers again when restarted.
            Cursor old = mAdapter.swapCursor(mc);
            if (old != null && cursor != mCategoryCursor) {
                old.close();
            }
            mCategoryCursor = cursor;

            displayHint();
            // Invalidating the menu makes onPrepareOptionsMenu run again with the freshly loaded
            // favorites count.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroying the loader here means the next onStart builds a new one through
        // onCreateLoader, which shows progress again.
        getActivity().getSupportLoaderManager().destroyLoader(R.id.loader_channels);

        // close cursor
        Cursor c = mAdapter.swapCursor(null);
        if (c != null) {
            c.close();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.channels_list_menu, menu);
        // The shared channel menu is reused here, but its list-order item is hidden on this
        // screen.
        menu.findItem(R.id.list_order_menu_item).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Search is offered only when at least one favorite channel exists.
        menu.findItem(R.id.search).setVisible(mFavChannelsCount > 0);
    }
}
