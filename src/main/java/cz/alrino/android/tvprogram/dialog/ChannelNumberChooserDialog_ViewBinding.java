/*
 * Fills the two @BindView fields of ChannelNumberChooserDialog with views looked up by id in
 * source. findRequiredViewAsType fails when a view is missing or of the wrong type. unbind nulls
 * both fields and drops the target.
 */
package cz.alrino.android.tvprogram.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.view.ChannelLogoView;
import cz.alrino.android.tvprogram.view.ChannelNumbersMapView;

public class ChannelNumberChooserDialog_ViewBinding implements Unbinder {
  private ChannelNumberChooserDialog target;

  public ChannelNumberChooserDialog_ViewBinding(ChannelNumberChooserDialog target, View source) {
    this.target = target;

    target.vChannelLogoView = Utils.findRequiredViewAsType(source, R.id.vChannelLogoView, "field 'vChannelLogoView'", ChannelLogoView.class);
    target.vChannelNumbersMapView = Utils.findRequiredViewAsType(source, R.id.vChannelNumbersMapView, "field 'vChannelNumbersMapView'", ChannelNumbersMapView.class);
  }

  @Override
  public void unbind() {
    ChannelNumberChooserDialog target = this.target;
    // A second unbind call throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vChannelLogoView = null;
    target.vChannelNumbersMapView = null;
  }
}
