// Stand-in for play-services-gcm's com.google.android.gms.gcm.GcmNetworkManager (not served by any
// registry). The app only cancels tasks an old version scheduled; this stand-in schedules nothing,
// so there is nothing to cancel and it logs the request.
package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Log;

public class GcmNetworkManager {
	public static final int RESULT_SUCCESS = 0;

	private static GcmNetworkManager sInstance;

	public static synchronized GcmNetworkManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GcmNetworkManager();
		}
		return sInstance;
	}

	public void cancelAllTasks(Class<? extends GcmTaskService> gcmTaskService) {
		Log.d("GcmNetworkManager", "cancelAllTasks: no tasks scheduled for " + gcmTaskService.getName());
	}
}
