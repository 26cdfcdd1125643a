/*
 * Assigns ChannelNumbersMapView's vGrid field from the view with that id and nulls it on unbind;
 * unbinding twice throws IllegalStateException.
 */
package cz.alrino.android.tvprogram.view;

import android.view.View;
import android.widget.GridLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.alrino.android.tvprogram.R;

public class ChannelNumbersMapView_ViewBinding implements Unbinder {
  private ChannelNumbersMapView target;

  public ChannelNumbersMapView_ViewBinding(ChannelNumbersMapView target, View source) {
    this.target = target;

    // The lookup fails when no view has that id or when the view found is not a GridLayout.
    target.vGrid = Utils.findRequiredViewAsType(source, R.id.vGrid, "field 'vGrid'", GridLayout.class);
  }

  @Override
  public void unbind() {
    ChannelNumbersMapView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vGrid = null;
  }
}
