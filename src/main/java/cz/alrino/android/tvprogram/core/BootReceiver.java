/*
 * On each broadcast it writes a REBOOT marker to the external log file and schedules the update
 * through UpdateWorker. Only when the user has favorite programs does it build a
 * FavoriteProgramNotificationManager to check and set up program notifications.
 */
package cz.alrino.android.tvprogram.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.notification.FavoriteProgramNotificationManager;
import cz.alrino.android.tvprogram.service.FileLoggerService;

import eu.inmite.android.fw.SL;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.d("BootReceiver.onReceive()");
        try {
            SL.get(FileLoggerService.class).logToExternalFile("REBOOT");

            //firstly, schedule update, then check notification
            UpdateWorker.scheduleUpdate(context);
            if (UpdateWorker.hasUserAnyFavPrograms()) {
                FavoriteProgramNotificationManager manager = new FavoriteProgramNotificationManager(context);
                manager.checkAndInit();
            }
        } catch (Exception ex) {
            // Any exception is logged instead of rethrown, so it never leaves onReceive.
            DebugLog.wtf("BootReceiver.onReceive() failed", ex);
        }
    }
}
