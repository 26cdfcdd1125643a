/*
 * Handles a scheduled network task only by logging a Firebase Analytics event and reporting
 * success; it performs no update work.
 */
package cz.alrino.android.tvprogram.core;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.alrino.android.fw.DebugLog;

public class UpdateService extends GcmTaskService {
    @Override
    public int onRunTask(TaskParams taskParams) {
        DebugLog.d("UpdateService.onRunTask() - " + taskParams);

        FirebaseAnalytics mFirebase = FirebaseAnalytics.getInstance(this.getApplicationContext());
        mFirebase.logEvent("old_gcmtask_update", null);

        // Returning success on every run leaves the scheduler with no failure to retry.
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
