/*
 * Assigns ChannelLogoView's icon and number fields from views found by id, and clears them again
 * on unbind.
 */
package cz.alrino.android.tvprogram.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.alrino.android.tvprogram.R;

public class ChannelLogoView_ViewBinding implements Unbinder {
  private ChannelLogoView target;

  public ChannelLogoView_ViewBinding(ChannelLogoView target, View source) {
    this.target = target;

    // Each lookup requires a view with that id and of that class; the quoted field name appears in
    // the failure message.
    target.vChannelIcon = Utils.findRequiredViewAsType(source, R.id.vChannelIcon, "field 'vChannelIcon'", ImageView.class);
    target.vChannelNumber = Utils.findRequiredViewAsType(source, R.id.vChannelNumber, "field 'vChannelNumber'", TextView.class);
  }

  @Override
  public void unbind() {
    ChannelLogoView target = this.target;
    // A second unbind throws, because target was cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vChannelIcon = null;
    target.vChannelNumber = null;
  }
}
