package eu.inmite.android.fw.adapters;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the RecyclerView adapters; its item views report events through the nested listener
 * types.
 */
public abstract class RecylerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	/**
	 * Callbacks for item clicks and per-item overflow menus; each receives that item's data.
	 */
	public interface ViewItemEventListener<T> {
		void onClick(T item, int position);

		void onCreateOverflowMenu(MenuInflater inflater, Menu menu, T item);

		boolean onOverflowMenuItemSelected(MenuItem item, T data);
	}

	/**
	 * Implements none of the callbacks; concrete subclasses must supply all three.
	 */
	public abstract static class AbstractViewItemEventListener<T> implements ViewItemEventListener<T> {
	}
}
