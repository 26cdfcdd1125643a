// Stand-in for play-services-gcm's com.google.android.gms.gcm.GcmTaskService (not served by any
// registry): a service whose onRunTask runs a scheduled task. Nothing binds to it here.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
	public abstract int onRunTask(TaskParams params);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
