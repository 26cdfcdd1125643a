/*
 * Fills ProgramGridView's type strip, time and name fields from the given source view by resource
 * id. Each lookup fails if the id is missing or has the wrong view type. unbind clears the same
 * three fields and may be called only once.
 */
package cz.alrino.android.tvprogram.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.alrino.android.tvprogram.R;

public class ProgramGridView_ViewBinding implements Unbinder {
  private ProgramGridView target;

  public ProgramGridView_ViewBinding(ProgramGridView target, View source) {
    this.target = target;

    target.vProgramType = Utils.findRequiredViewAsType(source, R.id.program_type, "field 'vProgramType'", LinearLayout.class);
    target.vProgramTime = Utils.findRequiredViewAsType(source, R.id.program_time, "field 'vProgramTime'", TextView.class);
    target.vProgramName = Utils.findRequiredViewAsType(source, R.id.program_name, "field 'vProgramName'", TextView.class);
  }

  @Override
  public void unbind() {
    ProgramGridView target = this.target;
    // The target is cleared before the fields are nulled, so any second unbind call hits this
    // guard and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vProgramType = null;
    target.vProgramTime = null;
    target.vProgramName = null;
  }
}
