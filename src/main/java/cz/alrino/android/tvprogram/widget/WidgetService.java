/*
 * Gives each bound widget list a new WidgetListAdapter built from the application context and the
 * binding intent, whose extras decide between light and dark colours.
 */
package cz.alrino.android.tvprogram.widget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

import cz.alrino.android.fw.DebugLog;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
		DebugLog.d("WidgetService.onGetViewFactory(" + intent + ")");
		return new WidgetListAdapter(getApplicationContext(), intent);
	}
}
