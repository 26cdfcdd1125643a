/*
 * Sets CurrentProgramFragment's vList and vHint to the views with those ids inside the given root,
 * using ButterKnife's required lookups. unbind sets both fields to null, and a second unbind
 * throws IllegalStateException.
 */
package cz.alrino.android.tvprogram.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.view.HintView;

public class CurrentProgramFragment_ViewBinding implements Unbinder {
  private CurrentProgramFragment target;

  public CurrentProgramFragment_ViewBinding(CurrentProgramFragment target, View source) {
    this.target = target;

    target.vList = Utils.findRequiredViewAsType(source, R.id.list, "field 'vList'", ListView.class);
    target.vHint = Utils.findRequiredViewAsType(source, R.id.hint, "field 'vHint'", HintView.class);
  }

  @Override
  public void unbind() {
    CurrentProgramFragment target = this.target;
    // Clearing target on the first unbind is what makes any later call throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vList = null;
    target.vHint = null;
  }
}
