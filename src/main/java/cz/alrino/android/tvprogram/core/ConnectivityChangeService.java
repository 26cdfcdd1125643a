/*
 * Tracks whether the device is online and turns each change into a message on the global handler.
 * On Android N and later, enable registers or unregisters a default-network callback; on older
 * versions it registers this object as a receiver for connectivity broadcasts. Both paths end in
 * onConnectivityChanged, which compares the report with the last known state and posts
 * msg_connection_available or msg_connection_lost only when the state differs. Any exception
 * thrown while registering or unregistering is caught and only logged.
 */
package cz.alrino.android.tvprogram.core;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.R;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.interfaces.IService;
import eu.inmite.android.fw.services.GlobalHandlerService;

public class ConnectivityChangeService extends BroadcastReceiver implements IService {
	private boolean mEnabled = false;
	private ConnectivityManager.NetworkCallback mNetworkCallback;
	/**
	 * Starts as false, so an initial "not connected" report is dropped, and the first "available"
	 * report posts msg_connection_available.
	 */
	private boolean mConnected;

	/**
	 * Lazily creates the callback reporting changes of the default network.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private ConnectivityManager.NetworkCallback getNetworkCallback() {
		// The same instance must be handed to both register and unregister, because the
		// connectivity service identifies the callback by object.
		if (mNetworkCallback != null) {
			return mNetworkCallback;
		}

		mNetworkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(final Network network) {
				super.onAvailable(network);
				onConnectivityChanged(ProjectApp.getInstance(), true);
			}

			@Override
			public void onLost(final Network network) {
				super.onAvailable(network);
				onConnectivityChanged(ProjectApp.getInstance(), false);
			}
		};
		return mNetworkCallback;
	}

	public void enable(final Context ctx, final boolean enabled) {
		try {
			mEnabled = enabled;
			// Chooses the mechanism by API level, so enabling and disabling must run on the same
			// device level to undo the same registration.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				if (enabled) {
					ctx.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(getNetworkCallback());
				} else {
					ctx.getSystemService(ConnectivityManager.class).unregisterNetworkCallback(getNetworkCallback());
				}
			} else {
				if (enabled) {
					ctx.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				} else {
					ctx.unregisterReceiver(this);
				}
			}
		} catch (Exception e) {
			DebugLog.e("ConnectivityChangeService.enable() - " + e.getMessage());
		}

	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			return;
		}
		// A broadcast without the extra counts as connected, because the default for "no
		// connectivity" is false.
		boolean hasInternetConnection = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false); //deprecated
		onConnectivityChanged(context, hasInternetConnection);
	}

	/**
	 * Both the callback path and the broadcast path report here, so state changes are handled in
	 * one place.
	 */
	private void onConnectivityChanged(final Context context, boolean hasInternetConnection) {
		// report only real changes of the connection state
		if (hasInternetConnection == mConnected) {
			return;
		}
		mConnected = hasInternetConnection;

		if (mConnected) {
			onConnected(context);
		} else {
			onDisconnected(context);
		}
	}

	protected void onConnected(Context context) {
		SL.get(context, GlobalHandlerService.class).sendEmptyMessage(R.id.msg_connection_available);
	}

	protected void onDisconnected(Context context) {
		SL.get(context, GlobalHandlerService.class).sendEmptyMessage(R.id.msg_connection_lost);
	}
}
