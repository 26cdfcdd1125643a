/*
 * Tests the player's module install screen and the Cast bridge under HostRunner.
 * DeviceWithPlayServices makes GoogleApiAvailability report success. instrumentedPackages lets
 * Robolectric apply that shadow to the Play services class. Each test first registers
 * PlayerService's binder through PlayerTest.startup and then opens the player, either through
 * LepsiTVPlayerSupport and the install screen or directly. The tests then drive the activity or
 * its smartcast JavaScript interface as the page would. They idle the main looper so that posted
 * callbacks run before the assertions.
 */
package cz.zaltarex.lepsitv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cz.alrino.android.tvprogram.host.HostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cz.alrino.android.tvprogram.activity.PlayerFeatureInstallActivity;
import cz.alrino.android.tvprogram.helpers.LepsiTVPlayerSupport;
import cz.zaltarex.lepsitv.core.WebAppInterfaceCast;

@RunWith(HostRunner.class)
@Config(shadows = InstallAndCastTest.DeviceWithPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class InstallAndCastTest {
	/**
	 * Robolectric application, used as context and for reading toasts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The device has Play services (the cast framework's precondition); the cast framework itself is the stand-in. */
	@Implements(GoogleApiAvailability.class)
	public static class DeviceWithPlayServices {
		/**
		 * Reports success for every context, so code that checks Play services goes on to use the
		 * cast framework.
		 */
		@Implementation
		public int isGooglePlayServicesAvailable(Context context) {
			return ConnectionResult.SUCCESS;
		}
	}

	@Test
	public void openingThePlayerWithoutTheModulePassesThroughTheInstallScreen() {
		PlayerTest.startup(app);
		// No server runs in this test. The URI is only passed along and compared.
		Uri uri = Uri.parse("http://127.0.0.1/android/v6-lepsitv.php?typ=home");
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// With the player module not installed, this is expected to start the install screen
		// rather than the player.
		LepsiTVPlayerSupport.INSTANCE.openActivityByUri(caller, uri);
		Intent install = shadowOf(caller).getNextStartedActivity();
		assertEquals(PlayerFeatureInstallActivity.class.getName(), install.getComponent().getClassName());

		// Only create runs here. onStart is driven by hand below so that it can happen twice.
		PlayerFeatureInstallActivity screen = Robolectric.buildActivity(PlayerFeatureInstallActivity.class, install).create().get();
		// started, then started again (e.g. back from a confirmation dialog) before the install is
		// done: one "Requesting storage module install" toast, one request
		int toasts = shadowOf(app).getShownToasts().size();
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnStart(screen);
		instrumentation.callActivityOnStop(screen);
		instrumentation.callActivityOnStart(screen);
		// Runs the work that the starts posted to the main looper before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toasts + 1, shadowOf(app).getShownToasts().size());
		// The install screen forwards to ProjectPlayerActivity with the same URI.
		// FLAG_ACTIVITY_FORWARD_RESULT passes the caller's result on, and the install screen
		// finishes itself.
		Intent player = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProjectPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(uri, player.getData());
		assertTrue((player.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void castConnectAndLoadReachConnectSuccessfulRemotePlayingAndTheSubtitleTrack() {
		PlayerTest.startup(app);
		PlayerActivity activity = PlayerTest.openPlayer(app, "http://127.0.0.1/android/v6-lepsitv.php?typ=home");
		// The Cast bridge, as registered on the WebView under the name the page uses.
		WebAppInterfaceCast smartcast = (WebAppInterfaceCast) shadowOf(activity.getWebview()).getJavascriptInterface("smartcast");
		smartcast.InitializeCastPlayer();
		smartcast.Connect();
		// the user picks the device in the route chooser the button opened
		for (MediaRouter.RouteInfo route : MediaRouter.getInstance(app).getRoutes()) {
			// Selects every route that supports the default receiver's cast category, as a user
			// would by choosing the device.
			if (route.supportsControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))) route.select();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The connection reaches the page as evaluated script that calls
		// classSystem.CastConnectSuccessful.
		assertTrue(shadowOf(activity.getWebview()).getLastEvaluatedJavascript().contains("classSystem.CastConnectSuccessful()"));
		assertTrue(smartcast.IsConnect());

		// Arguments: stream URL, start position, a flag, the media type name and metadata given as
		// KEY=value strings.
		smartcast.Load("http://127.0.0.1/stream/1.mp4", 0, false, "MEDIA_TYPE_MOVIE", new String[]{"KEY_TITLE=Film"});
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(smartcast.Playing());
		assertEquals(MediaStatus.PLAYER_STATE_PLAYING, activity.getCastSession().getRemoteMediaClient().getMediaStatus().getPlayerState());

		// The longer overload adds a subtitle URL and the value medium. The one text track is
		// expected to get id 1 and be active.
		smartcast.Load("http://127.0.0.1/stream/2.mp4", 0, false, "MEDIA_TYPE_MOVIE", new String[]{"KEY_TITLE=Film"}, "http://127.0.0.1/titulky/2.vtt", "medium");
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new long[]{1}, activity.getCastSession().getRemoteMediaClient().getMediaStatus().getActiveTrackIds());

		// resumed from 50 %: the seek once the device plays makes it READY
		smartcast.Load("http://127.0.0.1/stream/3.mp4", 50, false, "MEDIA_TYPE_MOVIE", new String[]{"KEY_TITLE=Film"});
		shadowOf(Looper.getMainLooper()).idle();
		// The page learns the new state through evaluated script that sets state to READY.
		assertTrue(shadowOf(activity.getWebview()).getLastEvaluatedJavascript().contains("state = 'READY'"));
	}

	@Test
	public void castDiscoveryStopsWhileThePlayerIsPaused() {
		PlayerTest.startup(app);
		ActivityController<ProjectPlayerActivity> player = Robolectric.buildActivity(ProjectPlayerActivity.class,
				new Intent(app, ProjectPlayerActivity.class).setData(Uri.parse("http://127.0.0.1/android/v6-lepsitv.php?typ=home"))).setup();
		((WebAppInterfaceCast) shadowOf(player.get().getWebview()).getJavascriptInterface("smartcast")).InitializeCastPlayer();
		// Provider behind the cast route. If several routes match the category, the last one is
		// kept.
		MediaRouteProvider device = null;
		for (MediaRouter.RouteInfo route : MediaRouter.getInstance(app).getRoutes()) {
			if (route.supportsControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))) device = route.getProvider().getProviderInstance();
		}
		// Discovery is requested while the activity is resumed. It is withdrawn on pause and
		// requested again on resume.
		assertNotNull(device.getDiscoveryRequest());
		player.pause();
		assertNull(device.getDiscoveryRequest());
		player.resume();
		assertNotNull(device.getDiscoveryRequest());
	}
}
