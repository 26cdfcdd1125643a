// Stand-in for firebase-perf's com.google.firebase.perf.network.FirebasePerfOkHttpClient (not served
// by any registry): runs the OkHttp call and logs its URL, response code and duration.
package com.google.firebase.perf.network;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {
	public static Response execute(Call call) throws IOException {
		long start = System.nanoTime();
		String url = call.request().method() + " " + call.request().url();
		try {
			Response response = call.execute();
			Log.i("FirebasePerformance", url + " -> " + response.code() + " in " + (System.nanoTime() - start) / 1000000 + " ms");
			return response;
		} catch (IOException e) {
			Log.i("FirebasePerformance", url + " failed in " + (System.nanoTime() - start) / 1000000 + " ms: " + e);
			throw e;
		}
	}
}
