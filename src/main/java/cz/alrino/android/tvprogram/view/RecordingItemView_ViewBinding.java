/*
 * Fills the nine view fields of RecordingItemView from the given source view by resource id: the
 * image, the name, the description, the type strip, the box, the status, the play icon, the play
 * button and the overflow button. Each lookup is required, so a missing id or a view of another
 * type fails at bind time with a message naming the field. unbind clears all nine fields and may
 * be called only once.
 */
package cz.alrino.android.tvprogram.view;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.alrino.android.tvprogram.R;

public class RecordingItemView_ViewBinding implements Unbinder {
  private RecordingItemView target;

  /**
   * The source is the view tree that the ids are searched in; RecordingItemView binds itself, so
   * the target and the source are the same view.
   */
  public RecordingItemView_ViewBinding(RecordingItemView target, View source) {
    this.target = target;

    // Every id below must exist in the inflated row layout with the matching view class, or
    // construction fails before the remaining fields are filled.
    target.vRecordingImage = Utils.findRequiredViewAsType(source, R.id.program_logo, "field 'vRecordingImage'", ImageView.class);
    target.vProgramName = Utils.findRequiredViewAsType(source, R.id.program_name, "field 'vProgramName'", TextView.class);
    target.vProgramDescription = Utils.findRequiredViewAsType(source, R.id.program_description, "field 'vProgramDescription'", TextView.class);
    target.vProgramType = Utils.findRequiredViewAsType(source, R.id.program_type, "field 'vProgramType'", LinearLayout.class);
    target.vProgramBox = Utils.findRequiredViewAsType(source, R.id.program_box, "field 'vProgramBox'", LinearLayout.class);
    target.vProgramStatus = Utils.findRequiredViewAsType(source, R.id.program_status, "field 'vProgramStatus'", TextView.class);
    target.vPlayIcon = Utils.findRequiredViewAsType(source, R.id.play_icon, "field 'vPlayIcon'", ImageView.class);
    target.vPlayButton = Utils.findRequiredViewAsType(source, R.id.play_button, "field 'vPlayButton'", FrameLayout.class);
    target.vBtnOverflow = Utils.findRequiredViewAsType(source, R.id.btn_overflow, "field 'vBtnOverflow'", ImageView.class);
  }

  @Override
  public void unbind() {
    RecordingItemView target = this.target;
    // A repeated unbind throws here, because the first call has already nulled the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields are nulled after the target reference is dropped, so this binding no longer holds
    // the row's child views.
    target.vRecordingImage = null;
    target.vProgramName = null;
    target.vProgramDescription = null;
    target.vProgramType = null;
    target.vProgramBox = null;
    target.vProgramStatus = null;
    target.vPlayIcon = null;
    target.vPlayButton = null;
    target.vBtnOverflow = null;
  }
}
