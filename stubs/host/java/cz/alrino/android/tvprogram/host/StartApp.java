package cz.alrino.android.tvprogram.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;

import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.MainActivity;
import cz.alrino.android.tvprogram.core.Config;
import cz.alrino.android.tvprogram.stubserver.StubServer;

import eu.inmite.android.fw.SL;

/**
 * The start command (mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false): the
 * host's part of a device start. It starts the programme server's stand-in, launches the app as a
 * launcher does (ProjectApp, then MainActivity and the screen it opens), lets the app load its
 * data, saves the screen as target/start-screen.png and prints the screen's visible texts.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// the native runtime sets up its JNI class references lazily, racily between threads: here first
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		StubServer server = new StubServer();
		server.start();
		try {
			Context app = RuntimeEnvironment.getApplication();
			SL.get(Config.class).setServerUrl(server.baseUrl());
			Activity main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
			Intent next = shadowOf(main).getNextStartedActivity();
			Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();

			// the app loads its data in the background: run the main looper meanwhile, as long as the list stays empty
			ListView list = screen.findViewById(R.id.list);
			for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && (list == null || list.getCount() == 0); Thread.sleep(100)) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			for (int i = 0; i < 30; i++, Thread.sleep(100)) { // a few seconds more for the logos and the hint
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}

			View decor = screen.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target/start-screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen " + screen.getClass().getSimpleName() + " saved to " + png.getAbsolutePath() + ", its texts:");
			printTexts(decor);
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
