/*
 * Fills ProgressStatusView's six view fields from a source view by id, and each lookup requires
 * the view to exist with the given type. The constructor does the lookups once. unbind nulls those
 * fields again and can run only once, after which target is null.
 */
package eu.inmite.android.fw.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.alrino.android.tvprogram.R;

public class ProgressStatusView_ViewBinding implements Unbinder {
  private ProgressStatusView target;

  public ProgressStatusView_ViewBinding(ProgressStatusView target, View source) {
    this.target = target;

    target.vProgressContent = Utils.findRequiredViewAsType(source, R.id.vProgressContent, "field 'vProgressContent'", ViewGroup.class);
    target.vProgressBarCenter = Utils.findRequiredViewAsType(source, R.id.vProgressBarCenter, "field 'vProgressBarCenter'", ProgressBar.class);
    target.vProgressTop = Utils.findRequiredViewAsType(source, R.id.vProgressTop, "field 'vProgressTop'", ProgressBar.class);
    target.vProgressMessage = Utils.findRequiredViewAsType(source, R.id.vProgressMessage, "field 'vProgressMessage'", TextView.class);
    target.vProgressErrorMessage = Utils.findRequiredViewAsType(source, R.id.vProgressErrorMessage, "field 'vProgressErrorMessage'", TextView.class);
    target.vProgressMessageSwitcher = Utils.findRequiredViewAsType(source, R.id.vProgressMessageSwitcher, "field 'vProgressMessageSwitcher'", ViewAnimator.class);
  }

  @Override
  public void unbind() {
    ProgressStatusView target = this.target;
    // A second unbind throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped before its fields are nulled, so this binding no longer
    // holds the view.
    this.target = null;

    target.vProgressContent = null;
    target.vProgressBarCenter = null;
    target.vProgressTop = null;
    target.vProgressMessage = null;
    target.vProgressErrorMessage = null;
    target.vProgressMessageSwitcher = null;
  }
}
