// Stand-in for Google Play services' cast framework (play-services-cast-framework), which needs
// Play services and a Chromecast on the network: the process's cast context. It reads the
// app's OptionsProvider (manifest meta-data OPTIONS_PROVIDER_CLASS_NAME) and offers one local
// device to MediaRouter for the receiver the options name; selecting it starts a CastSession.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

/**
 * Unlike the real cast framework, which finds devices through Play services, this context offers
 * MediaRouter one fixed route, "local-cast-device"; selecting it starts a session and unselecting
 * it ends one.
 */
public class CastContext {
	private static CastContext sInstance;
	private final SessionManager sessionManager = new SessionManager();
	final MediaRouteSelector routeSelector;

	private CastContext(Context context) throws ReflectiveOperationException, PackageManager.NameNotFoundException {
		final String providerClass = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
				.metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
		// Only the receiver application ID is read from the options; getAdditionalSessionProviders
		// is never called, though the real context asks for it.
		final CastOptions options = ((OptionsProvider) Class.forName(providerClass).getDeclaredConstructor().newInstance()).getCastOptions(context);
		final String category = CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId());
		routeSelector = new MediaRouteSelector.Builder().addControlCategory(category).build();
		final IntentFilter filter = new IntentFilter();
		filter.addCategory(category);
		final MediaRouteProvider provider = new MediaRouteProvider(context) {
			@Override
			public RouteController onCreateRouteController(String routeId) {
				return new RouteController() {
					@Override
					public void onSelect() {
						sessionManager.startSession(routeId);
					}

					@Override
					public void onUnselect(int reason) {
						sessionManager.endSession();
					}
				};
			}
		};
		provider.setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(
				new MediaRouteDescriptor.Builder("local-cast-device", "Local cast device")
						.addControlFilter(filter)
						.setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
						.setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
						.setVolumeMax(100)
						.build()).build());
		MediaRouter.getInstance(context).addProvider(provider);
	}

	@Nullable
	public static CastContext getSharedInstance() {
		return sInstance;
	}

	public static synchronized CastContext getSharedInstance(Context context) {
		if (sInstance == null) {
			try {
				sInstance = new CastContext(context.getApplicationContext());
			} catch (ReflectiveOperationException | PackageManager.NameNotFoundException | RuntimeException e) {
				throw new IllegalStateException("Cast options provider failed", e);
			}
		}
		return sInstance;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}
}
