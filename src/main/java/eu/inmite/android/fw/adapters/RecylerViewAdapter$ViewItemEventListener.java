package eu.inmite.android.fw.adapters;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Callbacks for item clicks and per-item overflow menus; each receives that item's data.
 */
public interface RecylerViewAdapter$ViewItemEventListener<T> {
	void onClick(T item, int position);

	void onCreateOverflowMenu(MenuInflater inflater, Menu menu, T item);

	boolean onOverflowMenuItemSelected(MenuItem item, T data);
}
