/*
 * Shows a drag-sortable channel list from a cursor. Each bindView fills one reused Channel from
 * the current row and writes it into a ChannelItem view. It also stores the channel id, and for
 * the star box the toggle button, as view tags, so the click listeners attached once in newView
 * act on whichever row the view shows now. swapCursor rebuilds the A–Z section indexer and closes
 * the previous cursor. drop saves a new favorite order on a background thread and then forces the
 * program list to reload.
 */
package cz.alrino.android.tvprogram.core;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.mobeta.android.dslv.DragSortCursorAdapter;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.ProgramListActivity;
import cz.alrino.android.tvprogram.dao.DbHelper;
import cz.alrino.android.tvprogram.dialog.ChannelNumberChooserDialog;
import cz.alrino.android.tvprogram.helpers.AlphabetIndexer;
import cz.alrino.android.tvprogram.imageloader.ImageLoader;
import cz.alrino.android.tvprogram.model.Channel;
import cz.alrino.android.tvprogram.model.ChannelColumns;
import cz.alrino.android.tvprogram.view.ChannelItem;

import eu.inmite.android.fw.SL;

/**
 * CursorAdapter/CursorFragment dokaze samo resit zobrazeni listview (spojeni, vytahnuti dat z kurzoru apod). Adapter je primo napojen na kurzor
 */
public class ChannelListAdapter extends DragSortCursorAdapter implements SectionIndexer {

    private final Context mContext;
    private final ImageLoader imageLoader;
    private final String imagesUrl;
    private SectionIndexer indexer;
    /**
     * Read once in the constructor. Rows whose version is lower than this are drawn as deleted.
     */
    private int mCurrentChannelVersion;


    private View.OnClickListener channelNameClickListener;
    private final View.OnClickListener channelLogoClickListener;
    private View.OnClickListener channelFavClickListener;

    /**
     * One instance is shared by all rows and overwritten by every bindView, so its values are
     * valid only within a single bind call.
     */
    private final Channel mChannel = new Channel();
    private boolean mDragDropEnabled;

    public ChannelListAdapter(Context context, Cursor cursor) {
        super(context, cursor, false);
        mContext = context;
        Core core = Core.getInstance(context);
        imageLoader = core.getChannelImageLoader();
        imagesUrl = core.getConfig().getChannelIconUrl();
        mCurrentChannelVersion = core.getDbHelper().getChannelsVersion();
        // The indexer is built only in swapCursor, so this call is needed for the first cursor.
        // Without it, the section methods would find indexer still null.
        swapCursor(cursor);

        // The tag is the channel id that bindView sets on channelItemBox and, in "off" mode, on
        // the logo.
        channelNameClickListener = v -> ProgramListActivity.callProgramListActivity(mContext, (int) v.getTag());

        channelLogoClickListener = v -> {
            Integer channelId = (Integer) v.getTag();

            // Requires the adapter's context to be an AppCompatActivity; any other context fails
            // this cast.
            ChannelNumberChooserDialog.call(((AppCompatActivity) mContext).getSupportFragmentManager(), channelId);
        };

        channelFavClickListener = v -> {
            Integer channelId = (Integer) v.getTag(R.id.mTagChannelId);
            ToggleButton checkBox = (ToggleButton) v.getTag(R.id.mTagChannelCheckBox);

            // The button is toggled first, and its new state decides whether the channel is added
            // to or removed from favorites.
            checkBox.toggle();
            if (checkBox.isChecked()) {
                DbHelper db = Core.getInstance().getDbHelper();
                db.addChannelToFavorites(channelId);

                notifyDataSetChanged();
            } else {
                DbHelper db = Core.getInstance().getDbHelper();
                db.removeChannelFromFavorites(channelId);

                notifyDataSetChanged();
            }

            // setOnStarClickListener must have been called before the first star click, because
            // this listener is called without a null check.
            mOnStarClickListener.onStarClick();
        };
    }


    @Override
    public Cursor swapCursor(Cursor c) {
        Cursor old = super.swapCursor(c);
        // A null cursor keeps the previous indexer.
        if (c != null) {
            indexer = new AlphabetIndexer(c, c.getColumnIndex(ChannelColumns.name.name()), "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }

        if (old != null) {
            // The adapter owns its cursors. The replaced cursor is closed here, so the one
            // returned is already closed.
            old.close();
        }

        notifyDataSetChanged();
        return old;
    }

    private OnStarClickListener mOnStarClickListener;

    public void setOnStarClickListener(OnStarClickListener onStarClickListener) {
        this.mOnStarClickListener = onStarClickListener;
    }

    /**
     * Interface which is called and passed after clicking on star icon
     */
    public interface OnStarClickListener {
        void onStarClick();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ChannelItem item = (ChannelItem) LayoutInflater.from(context).inflate((R.layout.item_channel_list), parent, false);
        // Listeners are attached only when a view is inflated. Per-row data reaches them through
        // the tags set in bindView, so recycled views still act on the right channel.
        item.channelItemBox.setOnClickListener(channelNameClickListener);
        item.channelFavBox.setOnClickListener(channelFavClickListener);
        return item; //vola se jen jednou pro 'vzor'
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ChannelItem item = (ChannelItem) view; //nejakej HOLDER by neskodil
        mChannel.setAll(cursor);

        // For example, a channel with version 5 while the current version is 6 is shown as
        // deleted.
        item.setDeleted(mChannel.getVersion() < mCurrentChannelVersion);

        item.setName(mChannel.getName());

        if (ProjectApp.isDebugBuild()) {
            // Debug builds append the id to the name, e.g. "Name  (12)".
            item.setName(mChannel.getName() + "  (" + mChannel.getId() + ")");
        }

        item.setCategory(mChannel.getCategory());
        item.setImage(mChannel.getImage());
        item.setFavorited(mChannel.getFavorite() > 0);
        item.setRecordable(mChannel.isRecordable());


        // Logo URL is the configured icon base URL followed by the channel's image name.
        String iconUrl = imagesUrl + mChannel.getImage();

        imageLoader.displayImage(iconUrl, item.imageLogoView.getChannelImageView(), null);
        item.imageLogoView.setChannelNumber(mChannel.getRealChannelNumber());

        item.channelFavBox.setTag(R.id.mTagChannelId, mChannel.getId());
        item.channelFavBox.setTag(R.id.mTagChannelCheckBox, item.channelFavoriteButton);
        item.channelItemBox.setTag(mChannel.getId());
        item.imageLogoView.setTag(mChannel.getId());

        String channelNumberMode = SL.get(Config.class).getChannelNumberMode();
        // With numbering "off", tapping the logo opens the program list, the same as tapping the
        // name. In every other mode it opens the channel-number chooser.
        item.imageLogoView.setOnClickListener("off".equals(channelNumberMode) ? channelNameClickListener : channelLogoClickListener);

        item.enableDragAndDropMode(mDragDropEnabled);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public Object[] getSections() {
        return indexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return indexer.getPositionForSection(sectionIndex);
    }

    /**
     * Out-of-range positions fall back to the last section, and an IllegalStateException from the
     * cursor falls back to section 0. Both are logged.
     */
    @Override
    public int getSectionForPosition(int position) {
        try {
            return indexer.getSectionForPosition(position);
        } catch (CursorIndexOutOfBoundsException ex) {
            //position outside of cursor -> last section
            DebugLog.i("X-getPositionForSection(" + position + ") = CursorIndexOutOfBoundsException");
            return indexer.getSections().length - 1;
        } catch (IllegalStateException ex) {
            DebugLog.i("X-getPositionForSection(" + position + ") = IllegalStateException");
            return 0;
        }
    }

    public void enableDragAndDrop(boolean enabled) {
        mDragDropEnabled = enabled;
    }

    @Override
    public void drop(int from, int to) {
        super.drop(from, to);

        // The list is reordered at once by super.drop. Saving the new order and reloading programs
        // then run on the shared thread pool, off the UI thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Core.getInstance(mContext).getDbHelper().swapFavChannels(from, to);
            ProgramListActivity.forceReloadProgram();
        });
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }
}
