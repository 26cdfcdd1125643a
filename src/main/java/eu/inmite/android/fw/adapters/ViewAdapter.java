package eu.inmite.android.fw.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.inmite.android.fw.adapters.interfaces.IIDProvider;
import eu.inmite.android.fw.adapters.interfaces.ISettableView;

import java.util.List;

/**
 * Base view adapter for all adapters, which can store static data set, <br />
 * handle {@link #notifyDataSetChanged()} and show data by inflated view
 * and set attributes to view by implementing of {@link ISettableView}
 */
public class ViewAdapter<T> extends BindableAdapter<T> {
	
	/**
	 * Layout Id for all adapters showing data in fragments as GridViews, ListViews, etc.
	 */
	protected int mLayoutId;
	/**
	 * List storing the adapter data.<br />
	 * It is used in every adapter for obtain data to viewHolders.
	 */
	protected List<T> mList;

	/**
	 * Reset to true by every notifyDataSetChanged call; setData and clear notify only while it is
	 * true.
	 */
	private boolean mNotifyOnChange = true;

	public ViewAdapter(Context context, List<T> list, int layoutId) {
		super(context);
		mList = list;
		mLayoutId = layoutId;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		mNotifyOnChange = true;
	}

	/**
	 * The method for update data in your adapter view
	 *
	 * @param list The data list for the adapter
	 * @see #notifyDataSetChanged()
	 */
	public void setData(List<T> list) {
		// Keeps the caller's list reference, so later edits to that list appear after the next
		// notify.
		mList = list;
		if (mNotifyOnChange) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Removes all data from adapter
	 */
	public void clear() {
		if (mList != null) {
			// Empties the caller's list in place, because the reference is shared.
			mList.clear();
		}
		if (mNotifyOnChange) {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// A null list counts as an empty adapter.
		return (mList != null) ? mList.size() : 0;
	}

	@Override
	public T getItem(int position) {
		// Requires a non-null list and 0 <= position < getCount().
		return mList.get(position);
	}

	/**
	 * Generate stable ID - but we need data item implements IIDProvider interface
	 *
	 * @param position position in data array of item
	 * @return stable unique ID
	 */
	@Override
	public long getItemId(int position) {
		// Items without IIDProvider fall back to their position, which changes when items move, so
		// those IDs are not stable.
		if (getItem(position) instanceof IIDProvider) {
			return ((IIDProvider) getItem(position)).getId();
		} else {
			return position;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View newView(LayoutInflater inflater, int position, ViewGroup container) {
		// attachToRoot is false because the list view attaches the row itself; container only
		// supplies layout params.
		return inflater.inflate(mLayoutId, container, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void bindView(T object, int position, View view) {
		((ISettableView<T>) view).setData(getItem(position));
	}
}
