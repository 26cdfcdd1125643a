// Stand-in for Google Play services' cast framework (play-services-cast-framework), which needs
// Play services and a Chromecast on the network: the app's cast options.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
	CastOptions getCastOptions(Context context);

	List<SessionProvider> getAdditionalSessionProviders(Context context);
}
