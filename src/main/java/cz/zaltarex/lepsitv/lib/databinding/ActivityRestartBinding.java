package cz.zaltarex.lepsitv.lib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.zaltarex.lepsitv.lib.R;

/**
 * A view binding class for the layout resource activity_restart.xml. Note that to match the
 * default naming convention of binding classes, the name has been changed to {@code
 * ActivityRestartBinding}. This class was automatically generated using view binding. See the <a
 * href="https://developer.android.com/topic/libraries/data-binding/index.html#view-binding">view
 * binding documentation</a> for more information.
 */
@SuppressWarnings("all")
public final class ActivityRestartBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;

  @NonNull public final Button btnExit;

  @NonNull public final Button btnRetry;

  @NonNull public final Button btnSetupConnection;

  @NonNull public final TextView txtError;

  /**
   * Only bind calls this, after all four children were found, so no field is ever null.
   */
  private ActivityRestartBinding(@NonNull LinearLayout rootView, @NonNull Button btnExit,
      @NonNull Button btnRetry, @NonNull Button btnSetupConnection, @NonNull TextView txtError) {
    this.rootView = rootView;
    this.btnExit = btnExit;
    this.btnRetry = btnRetry;
    this.btnSetupConnection = btnSetupConnection;
    this.txtError = txtError;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRestartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRestartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout params come from the parent even when it is not attached here. Adding it below
    // instead of through inflate keeps the view from being attached twice.
    View root = inflater.inflate(R.layout.activity_restart, parent, false);
    // Passing true with a null parent throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRestartBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A break leaves id set to the lookup that failed. With several views missing, the first in
    // the order btnExit, btnRetry, btnSetupConnection, txtError is reported.
    missingId: {
      id = R.id.btnExit;
      Button btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btnSetupConnection;
      Button btnSetupConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnSetupConnection == null) {
        break missingId;
      }

      id = R.id.txtError;
      TextView txtError = ViewBindings.findChildViewById(rootView, id);
      if (txtError == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here.
      return new ActivityRestartBinding((LinearLayout) rootView, btnExit, btnRetry,
          btnSetupConnection, txtError);
    }
    // The view is named by its resource name, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
