// Stand-in for Huawei HMS hianalytics' com.huawei.hms.analytics.HiAnalyticsInstance (not served by
// any registry): there is no HMS core here, so it reports nothing; the switch is only logged.
package com.huawei.hms.analytics;

import android.util.Log;

public class HiAnalyticsInstance {
	public void setAnalyticsEnabled(boolean enabled) {
		Log.d("HiAnalytics", "setAnalyticsEnabled: " + enabled);
	}
}
