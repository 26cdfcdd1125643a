// Stand-in for firebase-perf's com.google.firebase.perf.metrics.Trace (not served by any registry):
// times the work between start() and stop() and logs the duration with the trace's counters.
package com.google.firebase.perf.metrics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Trace {
	private final String mName;
	private final Map<String, Long> mCounters = new LinkedHashMap<>();
	private long mStartNanos = -1;
	private boolean mStopped;

	public Trace(String name) {
		mName = name;
	}

	public synchronized void start() {
		if (mStartNanos < 0) {
			mStartNanos = System.nanoTime();
		}
	}

	public synchronized void incrementMetric(String metricName, long incrementBy) {
		Long value = mCounters.get(metricName);
		mCounters.put(metricName, (value == null ? 0 : value) + incrementBy);
	}

	public synchronized void stop() {
		if (mStartNanos < 0 || mStopped) {
			Log.w("FirebasePerformance", "Trace '" + mName + "' stopped without being running");
			return;
		}
		mStopped = true;
		long micros = (System.nanoTime() - mStartNanos) / 1000;
		Log.i("FirebasePerformance", "Trace '" + mName + "' took " + micros + " us, counters " + mCounters);
	}
}
