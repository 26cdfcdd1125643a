// Stand-in for firebase-perf's com.google.firebase.perf.FirebasePerformance (not served by any
// registry): hands out traces, which time the work between start and stop and log it.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
	private static final FirebasePerformance sInstance = new FirebasePerformance();

	public static FirebasePerformance getInstance() {
		return sInstance;
	}

	public static Trace startTrace(String traceName) {
		Trace trace = sInstance.newTrace(traceName);
		trace.start();
		return trace;
	}

	public Trace newTrace(String traceName) {
		return new Trace(traceName);
	}
}
