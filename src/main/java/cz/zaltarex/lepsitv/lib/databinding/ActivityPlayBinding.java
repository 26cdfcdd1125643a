package cz.zaltarex.lepsitv.lib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.zaltarex.lepsitv.lib.R;

/**
 * A view binding class for the layout resource activity_play.xml. Note that to match the
 * default naming convention of binding classes, the name has been changed to {@code
 * ActivityPlayBinding}. This class was automatically generated using view binding. See the <a
 * href="https://developer.android.com/topic/libraries/data-binding/index.html#view-binding">view
 * binding documentation</a> for more information.
 */
@SuppressWarnings("all")
public final class ActivityPlayBinding implements ViewBinding {
  @NonNull private final RelativeLayout rootView;

  @NonNull public final MediaRouteButton mediaRouteButton;

  @NonNull public final ProgressBar progressBar;

  @NonNull public final PlayerView videoView;

  @NonNull public final WebView webView;

  /**
   * Only bind calls this, and only after every required child was found, so none of these fields
   * is ever null.
   */
  private ActivityPlayBinding(@NonNull RelativeLayout rootView,
      @NonNull MediaRouteButton mediaRouteButton, @NonNull ProgressBar progressBar,
      @NonNull PlayerView videoView, @NonNull WebView webView) {
    this.rootView = rootView;
    this.mediaRouteButton = mediaRouteButton;
    this.progressBar = progressBar;
    this.videoView = videoView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params are resolved against it. Attaching
    // happens separately below, so the view is added at most once.
    View root = inflater.inflate(R.layout.activity_play, parent, false);
    // If attachToParent is true, parent must not be null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id always holds the last id looked up. On a break it names the first missing view, in the
    // order media_route_button, progressBar, videoView, webView.
    missingId: {
      id = R.id.media_route_button;
      MediaRouteButton mediaRouteButton = ViewBindings.findChildViewById(rootView, id);
      if (mediaRouteButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.videoView;
      PlayerView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a RelativeLayout.
      return new ActivityPlayBinding((RelativeLayout) rootView, mediaRouteButton, progressBar,
          videoView, webView);
    }
    // The error gives the resource name of the missing view, not its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
