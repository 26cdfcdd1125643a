// Stand-in for Huawei HMS hianalytics' com.huawei.hms.analytics.HiAnalyticsTools (not served by any
// registry): the SDK's debug log switch.
package com.huawei.hms.analytics;

import android.util.Log;

public class HiAnalyticsTools {
	public static void enableLog() {
		Log.d("HiAnalyticsTools", "enableLog");
	}
}
