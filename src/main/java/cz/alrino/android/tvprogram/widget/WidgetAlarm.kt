/*
 * Keeps a repeating alarm that broadcasts ACTION_APPWIDGET_UPDATE to this package while
 * WidgetProviderFavChannels.isAnyWidgetActive() reports true. The broadcast carries the ids of the
 * widgets from both favourite-channel providers, plus an ALARM flag. Both public methods rebuild
 * the same PendingIntent, with request code 0, the same action and the same package. Extras take
 * no part in intent matching, so cancel finds the alarm set earlier even when the id list has
 * changed.
 */
package cz.alrino.android.tvprogram.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import cz.alrino.android.fw.DebugLog
import cz.alrino.android.util.StringUtil

class WidgetAlarm(private val mContext: Context) {
    fun startAlarmIfAnyWidgetExists() {
        DebugLog.d("WidgetAlarm.startAlarmIfAnyWidgetExists() - method called")

        val pendingIntent = this.pendingIntent
        val manager = mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        if (WidgetProviderFavChannels.isAnyWidgetActive()) {
            val ids1 = AppWidgetManager.getInstance(mContext).getAppWidgetIds(ComponentName(mContext, WidgetProviderFavChannels::class.java))
            val ids2 = AppWidgetManager.getInstance(mContext).getAppWidgetIds(ComponentName(mContext, WidgetProviderFavChannelsDark::class.java))
            DebugLog.d("WidgetAlarm.startAlarmIfAnyWidgetExists() - ${StringUtil.join(ids1, ",")}/${StringUtil.join(ids2, ",")}")
            manager.cancel(pendingIntent)
            // The first broadcast comes about 5 s from now, then every 120000 ms (2 min); the
            // alarm is inexact, and ELAPSED_REALTIME does not wake a sleeping device, so runs may
            // be batched or delayed.
            manager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 5000, 120000L, pendingIntent
            )
        } else {
            // Cancel alarms
            manager.cancel(pendingIntent)
            DebugLog.v("WidgetAlarm.startAlarmIfAnyWidgetExists() - no widget found")
        }
    }

    fun stopAlarm() {
        DebugLog.d("WidgetAlarm.stopAlarm")
        // Cancels only when no widget is active; while any remains, the refresh keeps running.
        if (!WidgetProviderFavChannels.isAnyWidgetActive()) {
            val pendingIntent = this.pendingIntent
            // Cancel alarms
            val manager = mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            manager.cancel(pendingIntent)
        }
    }

    private val intent: Intent
        get() {
            val ids1 = AppWidgetManager.getInstance(mContext).getAppWidgetIds(ComponentName(mContext, WidgetProviderFavChannels::class.java))
            val ids2 = AppWidgetManager.getInstance(mContext).getAppWidgetIds(ComponentName(mContext, WidgetProviderFavChannelsDark::class.java))
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            intent.`package` = mContext.packageName
            // Ids from both providers are merged into one array, e.g. [3, 7] + [9] gives [3, 7,
            // 9]; with no widgets the array is empty.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids1 + ids2)
            intent.putExtra("ALARM", true)
            return intent
        }

    private val pendingIntent: PendingIntent
        get() {
            // FLAG_UPDATE_CURRENT puts the fresh id list into the existing matching PendingIntent
            // instead of keeping the old extras.
            return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
}
