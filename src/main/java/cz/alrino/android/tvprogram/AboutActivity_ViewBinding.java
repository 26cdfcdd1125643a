/*
 * Butter Knife binding that wires an about screen's views into its activity. The constructor looks
 * up five optional views and assigns them to the activity's fields. It then finds five required
 * views and gives each a debouncing click listener that calls the matching activity method. The
 * clickable views are kept so unbind can detach their listeners. unbind nulls the activity's view
 * fields and may run only once.
 */
package cz.alrino.android.tvprogram;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public final class AboutActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value marks the binding as already released.
   */
  private AboutActivity target;

  private View reportDataProblemView;

  private View reportLepsiTVProblemView;

  private View reportAppProblemView;

  private View shownNotificationView;

  private View copyFcmTokenView;

  public AboutActivity_ViewBinding(final AboutActivity target, View source) {
    this.target = target;

    // Optional lookups leave the field null when the layout lacks the view, so the activity must
    // handle null for these five fields.
    target.vVersion = Utils.findOptionalViewAsType(source, R.id.vVersion, "field 'vVersion'", TextView.class);
    target.vLastUpdate = Utils.findOptionalViewAsType(source, R.id.vLastUpdate, "field 'vLastUpdate'", TextView.class);
    target.vLastUpdateBlock = Utils.findOptionalViewAsType(source, R.id.vLastUpdateBlock, "field 'vLastUpdateBlock'", LinearLayout.class);
    target.vDebugPanel = Utils.findOptionalViewAsType(source, R.id.vDebugPanel, "field 'vDebugPanel'", LinearLayout.class);
    target.vText365dni = Utils.findOptionalViewAsType(source, R.id.vText365dni, "field 'vText365dni'", TextView.class);
    View view;
    // A required lookup throws if the id is missing from the layout; the description string names
    // the bound method in that error.
    view = Utils.findRequiredView(source, R.id.vReportDataProblem, "method 'onReportDataProblemClick'");
    reportDataProblemView = view;
    // The debouncing listener ignores rapid repeated clicks, so a quick double tap calls the
    // handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReportDataProblemClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.vReportIptvProblem, "method 'onReportLepsiTVProblemClick'");
    reportLepsiTVProblemView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReportLepsiTVProblemClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.vReportAppProblem, "method 'onReportAppProblemClick'");
    reportAppProblemView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReportAppProblemClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.vShownNotification, "method 'onShownNotificationClicked'");
    shownNotificationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShownNotificationClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.vCopyFcmToken, "method 'onCopyFcmToken'");
    copyFcmTokenView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCopyFcmToken();
      }
    });
  }

  @Override
  public void unbind() {
    AboutActivity target = this.target;
    // A second call fails here because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vVersion = null;
    target.vLastUpdate = null;
    target.vLastUpdateBlock = null;
    target.vDebugPanel = null;
    target.vText365dni = null;

    // Detaching the listeners stops the views from holding the anonymous listeners, which capture
    // the activity.
    reportDataProblemView.setOnClickListener(null);
    reportDataProblemView = null;
    reportLepsiTVProblemView.setOnClickListener(null);
    reportLepsiTVProblemView = null;
    reportAppProblemView.setOnClickListener(null);
    reportAppProblemView = null;
    shownNotificationView.setOnClickListener(null);
    shownNotificationView = null;
    copyFcmTokenView.setOnClickListener(null);
    copyFcmTokenView = null;
  }
}
