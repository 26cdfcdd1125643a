/*
 * Wires a RestartActivity's retry button, error text and connection-setup button to views found by
 * id under a source view, and later nulls them again. Each lookup is required, so a missing or
 * wrongly typed view fails in the constructor. unbind works only once, because target is nulled
 * before the fields are cleared.
 */
package cz.zaltarex.lepsitv;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.alrino.android.tvprogram.feature_lepsitv_player.R;

public class RestartActivity_ViewBinding implements Unbinder {
  private RestartActivity target;

  public RestartActivity_ViewBinding(RestartActivity target, View source) {
    this.target = target;

    target.btnRetry = Utils.findRequiredViewAsType(source, R.id.btnRetry, "field 'btnRetry'", Button.class);
    target.vTxtError = Utils.findRequiredViewAsType(source, R.id.txtError, "field 'vTxtError'", TextView.class);
    target.vBtnSetupConnection = Utils.findRequiredViewAsType(source, R.id.btnSetupConnection, "field 'vBtnSetupConnection'", Button.class);
  }

  @Override
  public void unbind() {
    RestartActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnRetry = null;
    target.vTxtError = null;
    target.vBtnSetupConnection = null;
  }
}
