/*
 * Shows recordings in a RecyclerView, grouped under headers for replayed, recorded, planned and
 * failed entries, in that order. setData sorts each Recording into one bucket and wraps it in an
 * Item. It then rebuilds the adapter list with a Header before each non-empty bucket, keeping the
 * layout manager's scroll state across the rebuild. Items bind through RecordingItemView and share
 * the listener given to setEventListener, while headers bind only a title. The fast scroller
 * bubble shows the start date of the item under it, and the scroller is hidden two seconds after
 * scrolling stops.
 */
package cz.alrino.android.tvprogram.fragment.flexible;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.model.Recording;
import cz.alrino.android.tvprogram.view.RecordingItemView;
import cz.alrino.android.util.DateTimeUtils;
import cz.alrino.android.util.StringUtil;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.viewholders.FlexibleViewHolder;
import eu.inmite.android.fw.adapters.RecylerViewAdapter;

import java.util.LinkedList;
import java.util.List;

public class RecordingsAdapter extends FlexibleAdapter<AbstractFlexibleItem> {

	/**
	 * One holder type serves both rows: headers set text on mTitle, looked up by R.id.title, while
	 * items bind through the whole item view instead.
	 */
	public class AppViewHolder extends FlexibleViewHolder {
		public TextView mTitle;

		public AppViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
			super(view, adapter, stickyHeader);
			mTitle = (TextView) view.findViewById(R.id.title);
		}
	}

	public class Item extends AbstractFlexibleItem<AppViewHolder> implements IFilterable<String> {
		private final Recording mWrappedItem;

		public Item(Recording wrappedItem) {
			mWrappedItem = wrappedItem;
		}

		/**
		 * Equality and hash follow the wrapped Recording, so getRecordingPosition can find a row
		 * by wrapping an equal Recording in a new Item.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Item item = (Item)o;

			return mWrappedItem.equals(item.mWrappedItem);
		}

		@Override
		public int hashCode() {
			return mWrappedItem.hashCode();
		}

		Recording getWrappedItem() {
			return mWrappedItem;
		}

		@Override
		public AppViewHolder createViewHolder(View view, FlexibleAdapter flexibleAdapter) {
			return new AppViewHolder(view, flexibleAdapter, false);
		}

		@Override
		public void bindViewHolder(FlexibleAdapter adapter, AppViewHolder holder, int position, List payloads) {
			RecordingItemView recView = (RecordingItemView)holder.itemView;
			// The listener is read at bind time, so a listener set later reaches only rows bound
			// after that.
			recView.setEventListener(mEventListener);
			recView.setData(((Item)adapter.getItem(position)).getWrappedItem());
		}

		@Override
		public boolean filter(String constraint) {
			// Both the query and the name go through the same escapeForSearch step before the
			// substring test, so they are matched in the same form.
			String query = StringUtil.escapeForSearch(constraint);
			String name = StringUtil.escapeForSearch(mWrappedItem.getName());
			return name.contains(query);
		}

		@Override
		public int getLayoutRes() {
			return R.layout.recording_list_item;
		}
	}

	public class Header extends AbstractHeaderItem<AppViewHolder> implements IFilterable<String> {
		private final CharSequence mTitle;

		Header(CharSequence title) {
			this.mTitle = title;
		}

		public CharSequence getTitle() {
			return mTitle;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Header header = (Header)o;

			return mTitle.equals(header.mTitle);
		}

		@Override
		public int hashCode() {
			return mTitle.hashCode();
		}

		@Override
		public AppViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
			return new AppViewHolder(view, adapter, true);
		}

		@Override
		public void bindViewHolder(FlexibleAdapter adapter, AppViewHolder holder, int position, List payloads) {
			Header item = (Header)adapter.getItem(position);
			holder.mTitle.setText(item.getTitle());
		}

		/**
		 * Headers always pass the filter, so they stay in the list.
		 */
		@Override
		public boolean filter(String constraint) {
			return true;
		}

		@Override
		public int getLayoutRes() {
			return R.layout.recording_list_item_title;
		}
	}


	private final Context mContext;
	private RecylerViewAdapter.AbstractViewItemEventListener<Recording> mEventListener;
	/**
	 * Starts at 0, and an empty list also hashes to 0, so a first setData with an empty list
	 * returns early and changes nothing.
	 */
	private int mLastRecordingsHash;

	public RecordingsAdapter(Context context) {
		super(new LinkedList<>());
		mContext = context;
	}

	public void setData(List<Recording> data) {
		int newHash = evalRecordingsHash(data);

		if (mLastRecordingsHash == newHash) {
			return;
		}
		// Requires the adapter to be attached to a RecyclerView. The scroll state is saved before
		// clear() so it can be restored after the rebuild.
		Parcelable state = mRecyclerView.getLayoutManager().onSaveInstanceState();
		// Permanent delete is on only for the clear, so the removed rows are not kept for undo,
		// and it is switched off again afterwards.
		setPermanentDelete(true);
		clear();
		setPermanentDelete(false);
		List<AbstractFlexibleItem> recorded = new LinkedList<>();
		List<AbstractFlexibleItem> replayed = new LinkedList<>();
		List<AbstractFlexibleItem> plan = new LinkedList<>();
		List<AbstractFlexibleItem> failed = new LinkedList<>();
		// Check order decides the bucket: currently played wins over playable; playable or expired
		// goes to recorded; failed applies only when neither matched; everything else counts as
		// planned.
		for (Recording rec : data) {
			if (rec.isCurrentlyPlayed()) {
				replayed.add(new Item(rec));
			} else if (rec.isPlayable() || rec.isExpired()) {
				recorded.add(new Item(rec));
			} else if (rec.isFailed()) {
				failed.add(new Item(rec));
			} else {
				plan.add(new Item(rec));
			}
		}

		if (replayed.size() > 0) {
			addItem(new Header(mContext.getString(R.string.recording_header_replayed)));
			// Integer.MAX_VALUE as the position places the bucket after everything added so far,
			// right under its header.
			addItems(Integer.MAX_VALUE, replayed);
		}
		if (recorded.size() > 0) {
			addItem(new Header(mContext.getString(R.string.recording_header_recorded)));
			addItems(Integer.MAX_VALUE, recorded);
		}
		if (plan.size() > 0) {
			addItem(new Header(mContext.getString(R.string.recording_header_planned)));
			addItems(Integer.MAX_VALUE, plan);
		}
		if (failed.size() > 0) {
			addItem(new Header(mContext.getString(R.string.recording_header_failed)));
			addItems(Integer.MAX_VALUE, failed);
		}
		mRecyclerView.getLayoutManager().onRestoreInstanceState(state);
		mLastRecordingsHash = newHash;
	}

	/**
	 * Sums the hash codes and subtracts the sum of play positions, so the result ignores list
	 * order and a pure reorder does not trigger a rebuild. For example, hash codes 10 and 20 with
	 * play positions 5 and 0 give 30 - 5 = 25. The int sums wrap on overflow.
	 */
	private int evalRecordingsHash(List<Recording> data) {
		int hash = 0;
		int playPositionSum = 0;
		for (Recording rec : data) {
			hash += rec.hashCode();
			playPositionSum += rec.getPlayPositionInS();
		}
		return hash - playPositionSum;
	}

	public void setEventListener(RecylerViewAdapter.AbstractViewItemEventListener<Recording> eventListener) {
		mEventListener = eventListener;
	}

	public int getRecordingPosition(final Recording recording) {
		int position = getGlobalPositionOf(new Item(recording));
		DebugLog.d("RecordingsAdapter.getRecordingPosition("+recording.getId()+") -> "+position+"  ("+recording.getName()+")");
		return position;
	}

	@Override
	public String onCreateBubbleText(int position) {
		if (getItem(position) instanceof Item) {
			return DateTimeUtils.formatDate(((Item)getItem(position)).getWrappedItem().getStart());
		} else {
			return null;
		}
	}

	@Override
	public void onFastScrollerStateChange(boolean scrolling) {
		DebugLog.d("RecordingsAdapter.onFastScrollerStateChange() - scrolling: "+scrolling);
		super.onFastScrollerStateChange(scrolling);
		if (scrolling) {
			// Passing null removes every pending callback on the scroller's handler, which cancels
			// a hide queued by an earlier stop.
			getFastScroller().getHandler().removeCallbacksAndMessages(null);
		} else {
			// hide the fast scroller shortly after scrolling stops
			getFastScroller().getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getFastScroller().setVisibility(View.GONE);
				}
			}, 2000);
		}
	}

	/**
	 * Exposes FlexibleAdapter's isFastScroll flag to callers outside the adapter.
	 */
	public boolean isFastScrolling() {
		return isFastScroll;
	}
}
