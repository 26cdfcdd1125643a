/*
 * Listens for download manager broadcasts. register adds a fresh receiver for completions and
 * notification clicks. A click opens the system downloads list, and the first completion
 * unregisters that receiver.
 */
package cz.alrino.android.tvprogram;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class DownloadBroadcastReceiver extends BroadcastReceiver {

	public static void register(Context context) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Each call registers a new instance, so calling register twice leaves two receivers
		// active until each one sees a completion.
		context.registerReceiver(new DownloadBroadcastReceiver(), intentFilter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// on completed, unreg this receiver - only once
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			context.unregisterReceiver(this);
		}

		// on notification click, show the Downloads
		if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
			Intent showDownloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
			// The receiving context may not be an activity, and starting an activity from a
			// non-activity context requires a new task.
			showDownloads.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(showDownloads);
		}
	}
}
