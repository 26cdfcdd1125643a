// Stand-in for Google Play services' cast framework (play-services-cast-framework), which needs
// Play services and a Chromecast on the network: sets a route button up
// for the cast device of the app's CastContext.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

public class CastButtonFactory {
	public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
		button.setRouteSelector(CastContext.getSharedInstance(context).routeSelector);
	}
}
