package cz.alrino.android.fw;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static logging facade. Writes to android.util.Log under the default tag and hands every
 * written line to the registered callbacks; wtf(..., Throwable) also reports a HandledException.
 * With debug logging enabled every level passes, otherwise only levels from the set one up.
 */
public final class DebugLog {

	public enum Level {
		VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR), WTF(Log.ASSERT);

		private final int mPriority;

		Level(int priority) {
			mPriority = priority;
		}
	}

	public interface IEventCallback {
		void onEvent(Level level, String tag, String msg);

		void onHandledException(String tag, String description, HandledException enhancedException, Throwable t);
	}

	/** The exception reported for a handled error: the message, with the original as its cause. */
	public static class HandledException extends Exception {
		public HandledException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private static final List<IEventCallback> sCallbacks = new CopyOnWriteArrayList<>();
	private static volatile String sTag = "DebugLog";
	private static volatile boolean sDebugLoggingEnabled;
	private static volatile Level sLevel = Level.WARN;

	private DebugLog() {
	}

	public static void setDefaultLogTag(String tag) {
		sTag = tag;
	}

	public static void setDebugLoggingEnabled(boolean enabled) {
		sDebugLoggingEnabled = enabled;
	}

	public static boolean isDebugLoggingEnabled() {
		return sDebugLoggingEnabled;
	}

	public static void setLoggingLevel(Level level) {
		sLevel = level;
	}

	public static void addEventCallback(IEventCallback callback) {
		sCallbacks.add(callback);
	}

	public static void removeAllEventCallbacks() {
		sCallbacks.clear();
	}

	public static void v(String msg) {
		log(Level.VERBOSE, sTag, msg, null);
	}

	public static void d(String msg) {
		log(Level.DEBUG, sTag, msg, null);
	}

	public static void i(String msg) {
		log(Level.INFO, sTag, msg, null);
	}

	public static void w(String msg) {
		log(Level.WARN, sTag, msg, null);
	}

	public static void w(String msg, Throwable t) {
		log(Level.WARN, sTag, msg, t);
	}

	public static void e(String msg) {
		log(Level.ERROR, sTag, msg, null);
	}

	public static void e(String msg, Throwable t) {
		log(Level.ERROR, sTag, msg, t);
	}

	public static void wtf(String msg) {
		log(Level.WTF, sTag, msg, null);
	}

	public static void wtf(String msg, Throwable t) {
		wtf(sTag, msg, t);
	}

	public static void wtf(String tag, String msg, Throwable t) {
		log(Level.WTF, tag, msg, t);
		if (t != null) {
			HandledException handled = new HandledException(msg, t);
			for (IEventCallback callback : sCallbacks) {
				callback.onHandledException(tag, msg, handled, t);
			}
		}
	}

	private static void log(Level level, String tag, String msg, Throwable t) {
		if (!sDebugLoggingEnabled && level.compareTo(sLevel) < 0) {
			return;
		}
		String text = t == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(t);
		Log.println(level.mPriority, tag, text);
		for (IEventCallback callback : sCallbacks) {
			callback.onEvent(level, tag, text);
		}
	}
}
