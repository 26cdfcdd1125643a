/*
 * Answers whether the device currently has an active network, by asking ConnectivityManager
 * through the stored Context.
 */
package eu.inmite.android.fw.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import eu.inmite.android.fw.interfaces.IService;

public class NetworkService implements IService {

	private final Context mContext;

	public NetworkService(Context context) {
		mContext = context;
	}

	/**
	 * Tells whether networkInfo is connected to some network or not.
	 */
	public boolean isConnectionAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network yields false; a SUSPENDED network counts as connected just like a
        // CONNECTED one, and any other state gives false.
        boolean isConnected = activeNetwork != null && (activeNetwork.getState() == NetworkInfo.State.CONNECTED || activeNetwork.getState() == NetworkInfo.State.SUSPENDED);
        return isConnected;
	}
}
