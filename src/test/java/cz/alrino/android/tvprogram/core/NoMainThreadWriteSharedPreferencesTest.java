/*
 * Checks a wrapper over platform SharedPreferences. Edits applied through it must be readable
 * through it at once. A later commit from a worker thread must return only after that commit and
 * the earlier edits have reached the wrapped preferences.
 */
package cz.alrino.android.tvprogram.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import cz.alrino.android.tvprogram.host.HostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Executors;

@RunWith(HostRunner.class)
@Config(application = Application.class)
public class NoMainThreadWriteSharedPreferencesTest {

	@Test
	public void mainThreadEditsAreReadAtOnceAndWrittenInOrderOffTheMainThread() throws Exception {
		SharedPreferences original = RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE);
		original.edit().putString("gone", "x").commit();
		// The assertSame below requires one instance per wrapped preferences and name, so every
		// caller sees the same pending edits.
		SharedPreferences prefs = NoMainThreadWriteSharedPreferences.getInstance(original, "t");
		assertSame(prefs, NoMainThreadWriteSharedPreferences.getInstance(original, "t"));

		SharedPreferences.Editor editor = prefs.edit();
		// "gone" was committed to the original before wrapping, so removing it here checks that an
		// applied removal also hides keys the wrapper did not write.
		editor.putInt("a", 1).remove("gone").apply();
		editor.putLong("b", 2).apply();
		assertEquals(1, prefs.getInt("a", 0));
		assertEquals(2, prefs.getLong("b", 0));
		assertFalse(prefs.contains("gone"));

		// a commit off the main thread returns once it and every earlier edit are in the file
		assertTrue(Executors.newSingleThreadExecutor().submit(() -> prefs.edit().putBoolean("c", true).commit()).get());
		// These reads go straight to the wrapped preferences, so they show only what has actually
		// been written, not the wrapper's own view.
		assertEquals(1, original.getInt("a", 0));
		assertEquals(2, original.getLong("b", 0));
		assertFalse(original.contains("gone"));
		assertTrue(original.getBoolean("c", false));
	}
}
