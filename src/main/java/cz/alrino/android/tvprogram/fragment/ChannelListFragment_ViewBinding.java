/*
 * Binds ChannelListFragment's list and hint views from its inflated layout, and clears both on
 * unbind.
 */
package cz.alrino.android.tvprogram.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.view.HintView;

public class ChannelListFragment_ViewBinding implements Unbinder {
  private ChannelListFragment target;

  public ChannelListFragment_ViewBinding(ChannelListFragment target, View source) {
    this.target = target;

    target.vList = Utils.findRequiredViewAsType(source, R.id.vList, "field 'vList'", ListView.class);
    target.vHint = Utils.findRequiredViewAsType(source, R.id.vHint, "field 'vHint'", HintView.class);
  }

  @Override
  public void unbind() {
    ChannelListFragment target = this.target;
    // A second unbind call throws, because the first one clears the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vList = null;
    target.vHint = null;
  }
}
