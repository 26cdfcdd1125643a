/*
 * Binds ChannelGroupListFragment's list and hint views from its inflated layout and routes list
 * item clicks to openGroup. unbind reverses every assignment and the listener.
 */
package cz.alrino.android.tvprogram.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.view.HintView;

public class ChannelGroupListFragment_ViewBinding implements Unbinder {
  private ChannelGroupListFragment target;

  private View vListView;

  public ChannelGroupListFragment_ViewBinding(final ChannelGroupListFragment target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.vList, "field 'vList' and method 'openGroup'");
    target.vList = Utils.castView(view, R.id.vList, "field 'vList'", ListView.class);
    // The list view is kept so unbind can remove the click listener after the target's field is
    // nulled.
    vListView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        target.openGroup(parent, itemView, position, id);
      }
    });
    target.vHint = Utils.findRequiredViewAsType(source, R.id.vHint, "field 'vHint'", HintView.class);
  }

  @Override
  public void unbind() {
    ChannelGroupListFragment target = this.target;
    // A second unbind call throws, because the first call clears the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vList = null;
    target.vHint = null;

    ((AdapterView<?>) vListView).setOnItemClickListener(null);
    vListView = null;
  }
}
