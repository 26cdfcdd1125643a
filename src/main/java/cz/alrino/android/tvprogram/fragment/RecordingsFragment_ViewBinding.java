/*
 * Fills RecordingsFragment's three view fields from the inflated layout and fails when an id is
 * missing or has the wrong view type; unbind clears them again. ButterKnife.bind in onViewCreated
 * creates it.
 */
package cz.alrino.android.tvprogram.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.view.HintView;

public class RecordingsFragment_ViewBinding implements Unbinder {
  private RecordingsFragment target;

  public RecordingsFragment_ViewBinding(RecordingsFragment target, View source) {
    this.target = target;

    target.vList = Utils.findRequiredViewAsType(source, R.id.list, "field 'vList'", RecyclerView.class);
    target.vRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'vRefresh'", SwipeRefreshLayout.class);
    target.vHint = Utils.findRequiredViewAsType(source, R.id.hint_view, "field 'vHint'", HintView.class);
  }

  @Override
  public void unbind() {
    RecordingsFragment target = this.target;
    // unbind works once: the target is dropped, so a second call throws instead of clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vList = null;
    target.vRefresh = null;
    target.vHint = null;
  }
}
