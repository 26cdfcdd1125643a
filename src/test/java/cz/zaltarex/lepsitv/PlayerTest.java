/*
 * Drives the web player under HostRunner against a live StubServer. Each test starts the server
 * and a PlayerService, opens ProjectPlayerActivity on a server URL and plays the page's role
 * through the bridges registered on its WebView. The static helpers startup, openPlayer and answer
 * are shared with InstallAndCastTest. load fixes the order one call needs: the bridge's Load, the
 * answers to the two scripts the activity evaluates, then the collected PLAY intent delivered to
 * the service and the main looper idled. Other tests cover the sleep timer, the stored user key,
 * orientation, a restart after a page error, release of listeners on close, URL templating and the
 * restart screen's connection check.
 */
package cz.zaltarex.lepsitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.media3.common.Player;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cz.alrino.android.tvprogram.host.HostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Proxy;
import java.time.Duration;

import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.stubserver.StubServer;
import cz.zaltarex.lepsitv.core.PlayerService;
import cz.zaltarex.lepsitv.core.UrlParamProvider;
import cz.zaltarex.lepsitv.core.WebAppInterfacePlayer;
import cz.zaltarex.lepsitv.core.WebAppInterfaceSystem;
import cz.zaltarex.lepsitv.helpers.VolumeReceiver;
import cz.zaltarex.lepsitv.lib.R;
import eu.inmite.android.fw.SL;

/**
 * The host's WebView runs no page scripts: the test does the page's part through the registered
 * bridges and answers the scripts the activity evaluates. Robolectric's bindService and
 * startService only record: the test hands the service's binder and the started intents to the
 * real PlayerService. ExoPlayer loads the server's WAV stream and feeds its PCM to Robolectric's
 * AudioTrack.
 */
@RunWith(HostRunner.class)
public class PlayerTest {
	/**
	 * Robolectric application, used to build intents and read shadowed services, activities and
	 * receivers.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit creates a new test instance per test, so each test gets its own server. setUp starts
	 * it and tearDown stops it.
	 */
	private final StubServer server = new StubServer();
	/**
	 * Controller of the PlayerService made in setUp. load passes intents to it, and tests read the
	 * live service through get().
	 */
	private ServiceController<PlayerService> service;

	@Before
	public void setUp() throws Exception {
		server.start();
		// The binder is registered before any activity opens, so the activity's bind finds the
		// real service.
		service = startup(app);
	}

	@After
	public void tearDown() {
		// Only the server is stopped here. The service controller is not destroyed.
		server.stop();
	}

	/** The PlayerService the activity binds to (HostRunner has already run the manifest's providers). */
	static ServiceController<PlayerService> startup(Application app) {
		// create runs onCreate. onBind(null) yields the binder that the shadow then returns to any
		// bindService call for this component.
		ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.get().onBind(null));
		return service;
	}

	static PlayerActivity openPlayer(Application app, String url) {
		Intent intent = new Intent(app, ProjectPlayerActivity.class).setData(Uri.parse(url));
		// setup runs create, start, postCreate, resume and visible, so the page load has been
		// requested when this returns.
		return Robolectric.buildActivity(ProjectPlayerActivity.class, intent).setup().get();
	}

	static void answer(WebView webView, String result) {
		// Completes the most recent evaluateJavascript call with the given result, as the page
		// would. Because only the last callback is reached, each answer must come right after the
		// script it answers.
		shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
	}

	/** classPlayer.Load as the page calls it, answering isRadio and GetRadioData; the PLAY intent goes to the service. */
	private Intent load(PlayerActivity activity, String url, String isRadio, String radioData) {
		((WebAppInterfacePlayer) shadowOf(activity.getWebview()).getJavascriptInterface("classPlayer")).Load(url, 0f, false);
		// Answers go in the order the activity evaluates its scripts: isRadio first, then
		// GetRadioData.
		answer(activity.getWebview(), isRadio);
		answer(activity.getWebview(), radioData);
		Intent play = null;
		// Drains every recorded service start and keeps the last one whose action is ACTION_PLAY.
		// Other starts are dropped.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if (PlayerService.ACTION_PLAY.equals(started.getAction())) play = started;
		}
		// Delivers the PLAY intent to the real service with flags 0 and start id 1.
		service.withIntent(play).startCommand(0, 1);
		// Runs the main-looper work the start command posted.
		shadowOf(Looper.getMainLooper()).idle();
		return play;
	}

	@Test
	public void openingThePlayerLoadsThePageAndLoadPlaysTheStream() throws InterruptedException {
		PlayerActivity activity = openPlayer(app, server.baseUrl() + "v6-lepsitv.php?typ=home");
		Uri loaded = Uri.parse(shadowOf(activity.getWebview()).getLastLoadedUrl());
		// The loaded page keeps its path and typ and gains the device, device_id and time
		// parameters.
		assertEquals("/v6-lepsitv.php", loaded.getPath());
		assertEquals("home", loaded.getQueryParameter("typ"));
		assertEquals("android", loaded.getQueryParameter("device"));
		assertNotNull(loaded.getQueryParameter("device_id"));
		assertNotNull(loaded.getQueryParameter("time"));

		String stream = server.baseUrl() + "stream/1.wav";
		load(activity, stream, "false", "null");
		assertEquals(stream, service.get().getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
		// ExoPlayer loads and decodes on its own threads. The loop therefore sleeps real time and
		// advances the main looper until playback starts or five seconds pass.
		for (long until = System.currentTimeMillis() + 5000; !service.get().isPlaying() && System.currentTimeMillis() < until; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertEquals(Player.STATE_READY, service.get().getPlayer().getPlaybackState());
		assertTrue(service.get().isPlaying());
		// A non-radio stream does not count as background playback.
		assertFalse(service.get().isPlayingOnBackground());
	}

	@Test
	public void radioPlaysInTheBackgroundAndSkipsThroughItsStations() {
		PlayerActivity activity = openPlayer(app, server.baseUrl() + "v6-lepsitv.php?typ=home");
		// Radio data lists two stations, each with id, nazev and url, plus a top-level id of 2.
		String radio = "{\"id\":2,\"list\":[{\"id\":1,\"nazev\":\"Jedna\",\"url\":\"" + server.baseUrl() + "stream/1.wav\"},"
				+ "{\"id\":2,\"nazev\":\"Dva\",\"url\":\"" + server.baseUrl() + "stream/2.wav\"}]}";
		// The station comes from the radio data: the one with id 2, Dva, becomes current.
		Intent play = load(activity, "ignored", "true", radio);
		assertEquals(2, play.getParcelableArrayListExtra("STATIONS_LIST").size());
		assertEquals("Dva", service.get().getCurrentStation().getStationName());
		// Radio counts as background playback and runs with a foreground notification.
		assertTrue(service.get().isPlayingOnBackground());
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

		// Dva is the last of the two stations, so NEXT moves to Jedna, the first.
		service.withIntent(new Intent(app, PlayerService.class).setAction("cz.zaltarex.lepsitv.action.NEXT")).startCommand(0, 2);
		assertEquals("Jedna", service.get().getCurrentStation().getStationName());
	}

	@Test
	public void sleepTimerStopsPlaybackAndUserKeyIsStored() {
		PlayerActivity activity = openPlayer(app, server.baseUrl() + "v6-lepsitv.php?typ=home");
		load(activity, server.baseUrl() + "stream/1.wav", "false", "null");
		WebAppInterfacePlayer classPlayer = (WebAppInterfacePlayer) shadowOf(activity.getWebview()).getJavascriptInterface("classPlayer");
		// A two-second countdown. Idling the main looper for two seconds of looper time brings it
		// to zero and turns off playWhenReady.
		classPlayer.setPlayerCountDown(2);
		assertEquals(2L, classPlayer.getPlayerCountDown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0L, classPlayer.getPlayerCountDown());
		assertFalse(service.get().getPlayer().getPlayWhenReady());

		((WebAppInterfaceSystem) shadowOf(activity.getWebview()).getJavascriptInterface("classSystem")).ChangeUserKey("key-1");
		// ChangeUserKey stores the key as the login token in Config.
		assertEquals("key-1", SL.get(Config.class).getLoginToken());
	}

	@Test
	public void portraitSetByThePageReadsBackAsPortrait() {
		PlayerActivity activity = openPlayer(app, server.baseUrl() + "v6-lepsitv.php?typ=home");
		WebAppInterfaceSystem classSystem = (WebAppInterfaceSystem) shadowOf(activity.getWebview()).getJavascriptInterface("classSystem");
		classSystem.SetScreenOrientationSensor("portrait");
		// The orientation string set by the page is read back unchanged.
		assertEquals("portrait", classSystem.GetScreenOrientationSensor());
	}

	@Test
	public void onlyAServerErrorOfThePageItselfRestartsThePlayer() {
		PlayerActivity activity = openPlayer(app, server.baseUrl() + "v6-lepsitv.php?typ=home");
		WebViewClient client = shadowOf(activity.getWebview()).getWebViewClient();
		WebResourceResponse error = new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", null, null);
		// An error for a non-main-frame request starts no activity.
		client.onReceivedHttpError(activity.getWebview(), request(false), error);	// an image of the page
		assertNull(shadowOf(activity).getNextStartedActivity());
		client.onReceivedHttpError(activity.getWebview(), request(true), error);
		// The same 503 for the main frame opens RestartActivity.
		assertEquals(RestartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static WebResourceRequest request(boolean mainFrame) {
		// Dynamic proxy whose isForMainFrame returns the given flag and whose other methods return
		// null.
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
				(proxy, method, args) -> "isForMainFrame".equals(method.getName()) ? mainFrame : null);
	}

	@Test
	public void closingThePlayerReleasesItsReceiversObserverAndEventBus() {
		ActivityController<ProjectPlayerActivity> player = Robolectric.buildActivity(ProjectPlayerActivity.class,
				new Intent(app, ProjectPlayerActivity.class).setData(Uri.parse(server.baseUrl() + "v6-lepsitv.php?typ=home"))).setup();
		WebView webView = player.get().getWebview();
		// The page finishes loading twice, and the script evaluated on each load is answered true,
		// before the player is closed.
		for (int load = 0; load < 2; load++) {	// the page is loaded again
			shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
			answer(webView, "true");
		}
		Object classSystem = shadowOf(webView).getJavascriptInterface("classSystem");
		// The system bridge is subscribed to the default EventBus while the player is open.
		assertTrue(EventBus.getDefault().isRegistered(classSystem));
		ContentResolver resolver = player.get().getContentResolver();
		// Full close sequence. Afterwards no VolumeReceiver, no observer of the accelerometer
		// rotation setting and no EventBus subscription may remain.
		player.pause().stop().destroy();
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			assertFalse(receiver.broadcastReceiver instanceof VolumeReceiver);
		}
		assertTrue(shadowOf(resolver).getContentObservers(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)).isEmpty());
		assertFalse(EventBus.getDefault().isRegistered(classSystem));
	}

	@Test
	public void urlParametersFillTemplatesReplaceQueryValuesAndAddExtras() {
		// LinkedHashMap keeps insertion order, which fixes where device and time end up in the
		// expected string.
		java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
		params.put("device", "android");
		params.put("time", "5");
		UrlParamProvider provider = new UrlParamProvider(params);
		// {time} is filled with 5, and the existing device=old is removed. device=android is
		// appended at the end while typ keeps its place.
		Uri uri = provider.getUrlWithTemplate("http://host/p.php?device=old&typ=home&t={time}");
		assertEquals("http://host/p.php?typ=home&t=5&device=android", uri.toString());
		Bundle extras = new Bundle();
		extras.putInt("porad", 7);
		// Bundle extras are appended as further query parameters after the existing ones. Here
		// that adds porad=7.
		assertEquals("http://host/p.php?typ=home&t=5&device=android&porad=7", provider.addAdditionalParameters(uri, extras).toString());
	}

	private RestartActivity restartScreen(String probe) throws InterruptedException {
		// The probe URL is a static that RestartActivity's connection check reads. It is set
		// before the activity is built and stays set afterwards.
		RestartActivityKt.CONNECTION_CHECK_URL = probe;
		RestartActivity activity = Robolectric.buildActivity(RestartActivity.class).setup().get();
		TextView text = activity.findViewById(R.id.txtError);
		String checking = app.getString(R.string.check_internet);
		// Polls until the text leaves the checking message or five seconds pass. The loop sleeps
		// real time between main-looper idles so the check's result can arrive.
		for (long until = System.currentTimeMillis() + 5000; checking.contentEquals(text.getText()) && System.currentTimeMillis() < until; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void restartScreenTellsServiceFromConnectionAndReturnsRetryOrExit() throws Exception {
		// The server's base URL answers, so the screen shows the no-service message and hides the
		// connection setup button.
		RestartActivity reachable = restartScreen(server.baseUrl());
		assertEquals(app.getString(R.string.without_service), ((TextView) reachable.findViewById(R.id.txtError)).getText().toString());
		assertEquals(View.INVISIBLE, reachable.findViewById(R.id.btnSetupConnection).getVisibility());
		reachable.findViewById(R.id.btnRetry).performClick();
		// Retry returns result code 0.
		assertEquals(0, shadowOf(reachable).getResultCode());

		// Loopback port 1 is expected to refuse the connection, so the screen reports no internet
		// and shows the setup button.
		RestartActivity offline = restartScreen("http://127.0.0.1:1/");
		assertEquals(app.getString(R.string.without_internet), ((TextView) offline.findViewById(R.id.txtError)).getText().toString());
		assertEquals(View.VISIBLE, offline.findViewById(R.id.btnSetupConnection).getVisibility());
		offline.findViewById(R.id.btnExit).performClick();
		// Exit returns result code 10 and finishes the screen.
		assertEquals(10, shadowOf(offline).getResultCode());
		assertTrue(offline.isFinishing());
	}
}
