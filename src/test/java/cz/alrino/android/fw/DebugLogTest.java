/*
 * Checks DebugLog's level filter and its event callbacks. At WARN only the warning, error and wtf
 * lines reach the callback, and turning on debug logging lets verbose and debug lines through. A
 * wtf call with a Throwable also reports a HandledException that carries the message and the
 * original cause. tearDown restores the callbacks, the debug flag and the WARN level, because
 * DebugLog's state is static and would otherwise carry into later tests.
 */
package cz.alrino.android.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import cz.alrino.android.tvprogram.host.HostRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Log levels: only levels from the set one up pass unless debug logging is on; callbacks get every
 * passed line and wtf with a Throwable reports a HandledException.
 */
@RunWith(HostRunner.class)
@Config(application = android.app.Application.class)
public class DebugLogTest {

	/**
	 * Each event is kept as "LEVEL/tag firstLine", so a message that runs over several lines
	 * compares by its first line only.
	 */
	private final List<String> mEvents = new ArrayList<>();
	private final List<DebugLog.HandledException> mHandled = new ArrayList<>();
	private Throwable mCause;

	@After
	public void tearDown() {
		DebugLog.removeAllEventCallbacks();
		DebugLog.setDebugLoggingEnabled(false);
		DebugLog.setLoggingLevel(DebugLog.Level.WARN);
	}

	@Test
	public void levelsFilterAndCallbacksGetEventsAndHandledExceptions() {
		DebugLog.setDefaultLogTag("TV");
		Thread test = Thread.currentThread();
		DebugLog.addEventCallback(new DebugLog.IEventCallback() {
			@Override
			public void onEvent(DebugLog.Level level, String tag, String msg) {
				// DebugLog is static and shared, so events are recorded only when they are logged
				// on the test's own thread.
				if (Thread.currentThread() == test) // other tests' app threads log too
					mEvents.add(level + "/" + tag + " " + msg.split("\n")[0]);
			}

			@Override
			public void onHandledException(String tag, String description, DebugLog.HandledException enhancedException, Throwable t) {
				mHandled.add(enhancedException);
				mCause = t;
			}
		});

		DebugLog.setLoggingLevel(DebugLog.Level.WARN);
		DebugLog.v("v");
		DebugLog.d("d");
		DebugLog.i("i");
		DebugLog.w("w");
		DebugLog.e("e", new RuntimeException("x"));
		DebugLog.wtf("wtf");
		assertEquals(List.of("WARN/TV w", "ERROR/TV e", "WTF/TV wtf"), mEvents);
		// e with an exception and wtf without a Throwable both pass the filter, but neither
		// reports a handled exception.
		assertEquals(0, mHandled.size());

		mEvents.clear();
		DebugLog.setDebugLoggingEnabled(true);
		DebugLog.v("v");
		DebugLog.d("d");
		assertEquals(List.of("VERBOSE/TV v", "DEBUG/TV d"), mEvents);

		mEvents.clear();
		IllegalStateException failure = new IllegalStateException("broken");
		// This is the only call that passes a Throwable to wtf, so it is the one expected to reach
		// onHandledException.
		DebugLog.wtf("update failed", failure);
		assertEquals(List.of("WTF/TV update failed"), mEvents);
		assertEquals(1, mHandled.size());
		assertEquals("update failed", mHandled.get(0).getMessage());
		assertSame(failure, mHandled.get(0).getCause());
		assertSame(failure, mCause);
	}
}
