/*
 * Drives the favourite-channels widget. For each widget of its own class it builds a list backed
 * by WidgetService, a click template for the rows and an optional manual refresh button, then
 * pushes the views to the widget manager. The dark subclass reuses all of this, and onUpdate tells
 * the two apart with getClass() so it can mark the service intent. Lifecycle callbacks start or
 * stop a WidgetAlarm, and static helpers collect the widget ids of both providers and broadcast a
 * refresh that onReceive turns into onUpdate.
 */
package cz.alrino.android.tvprogram.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;
import cz.alrino.android.tvprogram.activity.MainActivity;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.core.ProjectApp;
import cz.alrino.android.util.ArraysUtil;

public class WidgetProviderFavChannels extends AppWidgetProvider {

	/**
	 * Set by onUpdate and read by getPendingIntent and getIntent, so those need an update to have
	 * run first.
	 */
	private Context mContext;

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		mContext = context;
		Core.getInstance().getConfig().setLastSuccessfulWidgetUpdate();
		
		// The ids passed in are ignored: every widget of this runtime class is rebuilt, so a dark
		// provider touches only dark widgets.
		int[] allWidgetIds = AppWidgetManager.getInstance(mContext).getAppWidgetIds(
				new ComponentName(mContext, getClass()));
		
		DebugLog.d("WidgetProviderFavChannels.onUpdate() - "+getClass().getSimpleName()+", IDs: "+ArraysUtil.join(allWidgetIds, ","));

		for (int num = 0, cntNum = allWidgetIds.length; num < cntNum; num++) {
			final int widgetId = allWidgetIds[num];
			final Intent intent = new Intent(context, WidgetService.class);
			// Distinct actions keep the light and dark service intents unequal, since extras are
			// not compared when the service matches an intent to a factory. Without them, both
			// variants could share one factory and one colour scheme.
			intent.setAction("V1_LIGHT");
			if(this.getClass().equals(WidgetProviderFavChannelsDark.class)) {
				DebugLog.d("WidgetProviderFavChannels.onUpdate() - DARK - widgetId:"+widgetId);
				intent.setAction("V1_DARK");
				intent.putExtra("EXTRA_WIDGET_DARK", true);
			}

			final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
			rv.setRemoteAdapter(R.id.listView, intent);
			
			// Makes the bound factory run onDataSetChanged and reload its channels.
			appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.listView);

			// FLAG_MUTABLE lets each row's fill-in intent be merged into this template.
			rv.setPendingIntentTemplate(R.id.listView,
					PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
			
			if(Core.getInstance().getConfig().isManualWidgetEnabled()) {
				rv.setViewVisibility(R.id.btnManualRefresh, View.VISIBLE);
				// Each widget's refresh button broadcasts an update for that widget alone.
				rv.setOnClickPendingIntent(R.id.btnManualRefresh, getPendingIntent(widgetId));
			}

			try {
				appWidgetManager.updateAppWidget(widgetId, rv);
			}
			catch (Throwable e) {
				DebugLog.wtf("WidgetProviderFavChannels.onUpdate() - updateAppWidget failed", e);
			}
		}

		super.onUpdate(context, appWidgetManager, allWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.d("WidgetProviderFavChannels.onReceive() - "+getClass().getSimpleName()+", action: " + intent.getAction()+
				", alarm:"+intent.getBooleanExtra("ALARM", false)+", S: "+intent.getStringExtra("SPECIAL"));

		super.onReceive(context, intent);

		// An update without a true ALARM extra, such as one from the refresh button, also asks
		// WidgetAlarm to start.
		if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) &&
				!intent.getBooleanExtra("ALARM", false)) {
			new WidgetAlarm(context).startAlarmIfAnyWidgetExists();
		}
		
		// The base class passes broadcasts with no extras, such as the one from updateMyWidgets,
		// to no callback, so onUpdate is called here. onUpdate then picks its own widgets whatever
		// ids it is given.
		if (intent.getExtras() == null) {
			int[] ids = getWidgetsIds();
			onUpdate(context, AppWidgetManager.getInstance(context), ids);
		}
	}

	@Override
	public void onDisabled(Context context) {
		DebugLog.d("WidgetProviderFavChannels.onDisabled()");
		
		super.onDisabled(context);
		new WidgetAlarm(context).stopAlarm();
	}

	@Override
	public void onEnabled(Context context) {
		DebugLog.d("WidgetProviderFavChannels.onEnabled()");
		
		super.onEnabled(context);
		new WidgetAlarm(context).startAlarmIfAnyWidgetExists();
	}

	@Override
	public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
		DebugLog.d("WidgetProviderFavChannels.onRestored()");
		
		super.onRestored(context, oldWidgetIds, newWidgetIds);
		new WidgetAlarm(context).startAlarmIfAnyWidgetExists();
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		DebugLog.d("WidgetProviderFavChannels.onDeleted()");
		
		super.onDeleted(context, appWidgetIds);
		new WidgetAlarm(context).stopAlarm();
	}

	public PendingIntent getPendingIntent(int appWidgetId) {
		return PendingIntent.getBroadcast(mContext, 0,
				getIntent(appWidgetId),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	
	private Intent getIntent(int appWidgetId) {
		final Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				new int[] { appWidgetId });
		updateIntent.setClassName(mContext, getClass().getName());
		// All these pending intents use request code 0, so the per-widget data URI keeps them
		// apart. Without it, FLAG_UPDATE_CURRENT would merge them into one intent carrying the
		// last widget's id.
		updateIntent.setData(Uri.withAppendedPath(Uri.parse("tvprogram://widget/id/"),
				String.valueOf(appWidgetId)));
		
		return updateIntent;
	}
	
	public static int[] getWidgetsIds() {
		Context ctx = ProjectApp.getInstance().getApplicationContext();
		int[] ids1 = AppWidgetManager.getInstance(ctx).getAppWidgetIds(
				new ComponentName(ctx, WidgetProviderFavChannels.class));
		int[] ids2 = AppWidgetManager.getInstance(ctx).getAppWidgetIds(
				new ComponentName(ctx, WidgetProviderFavChannelsDark.class));
		// Light ids come first, then dark ones.
		return ArraysUtil.concatArrays(ids1, ids2);
	}
	
	public static boolean isAnyWidgetActive() {
		return getWidgetsIds().length > 0;
	}
	
	public static void updateMyWidgets() {
		Context ctx = ProjectApp.getInstance().getApplicationContext();
        Intent intent = new Intent();
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Limiting the broadcast to this package delivers it to both providers. It carries no
        // extras, so it goes through the extras check in onReceive.
        intent.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(intent);
	}
}
