/*
 * Assigns CurrentProgramView's eleven annotated child views from views found by id, and nulls
 * every one on unbind.
 */
package cz.alrino.android.tvprogram.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.alrino.android.tvprogram.R;

public class CurrentProgramView_ViewBinding implements Unbinder {
  /**
   * The row whose fields are set. It becomes null after unbind, which marks this binding as used
   * up.
   */
  private CurrentProgramView target;

  /**
   * source is the view searched for the ids; CurrentProgramView passes itself as both target and
   * source.
   */
  public CurrentProgramView_ViewBinding(CurrentProgramView target, View source) {
    this.target = target;

    // The field and id names differ here: vProgramChannel is looked up by R.id.vChannelLogo and
    // must be a ChannelLogoView.
    target.vProgramChannel = Utils.findRequiredViewAsType(source, R.id.vChannelLogo, "field 'vProgramChannel'", ChannelLogoView.class);
    target.vProgramBox1 = Utils.findRequiredViewAsType(source, R.id.vProgramBox1, "field 'vProgramBox1'", LinearLayout.class);
    target.vProgramBox2 = Utils.findRequiredViewAsType(source, R.id.vProgramBox2, "field 'vProgramBox2'", LinearLayout.class);
    // Every lookup is required. A missing id, or a view of another class, fails with a message
    // naming the field, so the row layout must keep all eleven ids with these view classes.
    target.vNoProgramLabel = Utils.findRequiredViewAsType(source, R.id.vNoProgramLabel, "field 'vNoProgramLabel'", TextView.class);
    target.vProgramTime = Utils.findRequiredViewAsType(source, R.id.vProgramTime, "field 'vProgramTime'", TextView.class);
    target.vProgramName = Utils.findRequiredViewAsType(source, R.id.vProgramName, "field 'vProgramName'", TextView.class);
    target.vProgramType = Utils.findRequiredViewAsType(source, R.id.vProgramType, "field 'vProgramType'", LinearLayout.class);
    target.vProgramProgressBar = Utils.findRequiredViewAsType(source, R.id.vProgramProgressBar, "field 'vProgramProgressBar'", ProgressBar.class);
    target.vNextProgramTime = Utils.findRequiredViewAsType(source, R.id.vNextProgramTime, "field 'vNextProgramTime'", TextView.class);
    target.vNextProgramName = Utils.findRequiredViewAsType(source, R.id.vNextProgramName, "field 'vNextProgramName'", TextView.class);
    target.vNextProgramType = Utils.findRequiredViewAsType(source, R.id.vNextProgramType, "field 'vNextProgramType'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    CurrentProgramView target = this.target;
    // Calling unbind a second time throws, because target was cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields releases the row's references to its child views.
    target.vProgramChannel = null;
    target.vProgramBox1 = null;
    target.vProgramBox2 = null;
    target.vNoProgramLabel = null;
    target.vProgramTime = null;
    target.vProgramName = null;
    target.vProgramType = null;
    target.vProgramProgressBar = null;
    target.vNextProgramTime = null;
    target.vNextProgramName = null;
    target.vNextProgramType = null;
  }
}
