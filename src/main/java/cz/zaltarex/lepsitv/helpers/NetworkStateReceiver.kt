/*
 * Tracks whether the device is online and tells one OfflineCallback about each transition.
 * enable() picks the event source: from API 24 a default-network callback, below that this object
 * as a CONNECTIVITY_ACTION broadcast receiver. Both paths end in onConnectivityChanged, which
 * drops reports equal to the last known state. The state lives in this process-wide singleton, and
 * the first enable() seeds it from the active network.
 */
package cz.zaltarex.lepsitv.helpers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.os.Build
import cz.alrino.android.fw.DebugLog

object NetworkStateReceiver : BroadcastReceiver() {
    private var mCallBack: OfflineCallback? = null
    /**
     * Last known state; null until enable() seeds it, and while null every report passes the
     * duplicate check.
     */
    private var mConnected: Boolean? = null
    private var isEnabled = false
    private var mNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Built once and reused, so unregisterNetworkCallback receives the same instance that
     * registerDefaultNetworkCallback got.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback
        get() {
            if (mNetworkCallback != null) {
                return mNetworkCallback!!
            }
            mNetworkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    onConnectivityChanged(true)
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    onConnectivityChanged(false)
                }
            }
            return mNetworkCallback!!
        }

    fun setCallBack(callBack: OfflineCallback?): NetworkStateReceiver {
        mCallBack = callBack
        return this
    }

    /**
     * Returns this for chaining; exceptions from registering or unregistering, such as disabling
     * twice, are only logged.
     */
    fun enable(c: Context, enabled: Boolean): NetworkStateReceiver {
        DebugLog.d("NetworkStateReceiver.enable($enabled)")
        // Seeded only once, so later calls keep the state tracked from events.
        if (mConnected == null) {
            mConnected = isConnectionAvailable(c)
        }
        try {
            isEnabled = enabled
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (enabled) {
                    c.getSystemService(ConnectivityManager::class.java)!!
                        .registerDefaultNetworkCallback(networkCallback)
                } else {
                    c.getSystemService(ConnectivityManager::class.java)!!
                        .unregisterNetworkCallback(networkCallback)
                }
            } else {
                if (enabled) {
                    c.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
                } else {
                    c.unregisterReceiver(this)
                }
            }
        } catch (e: Exception) {
            DebugLog.e("NetworkStateReceiver.enable() - " + e.message)
        }
        return this
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (ConnectivityManager.CONNECTIVITY_ACTION != action) {
            return
        }
        // A broadcast without EXTRA_NO_CONNECTIVITY defaults to false, so it counts as connected.
        onConnectivityChanged(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
    }

    /**
     * Example: known state true and a report of true returns early; a report of false stores it
     * and calls onOffline once.
     */
    internal fun onConnectivityChanged(connected: Boolean) {
        DebugLog.d("NetworkStateReceiver.onConnectivityChanged($connected)")
        if (connected == mConnected) {
            return
        }
        mConnected = connected
        if (connected) {
            onConnected()
        } else {
            onDisconnected()
        }
    }

    private fun onConnected() {
        if (mCallBack != null) mCallBack!!.onOnline()
    }

    private fun onDisconnected() {
        if (mCallBack != null) mCallBack!!.onOffline()
    }

    @Suppress("DEPRECATION")
    fun isConnectionAvailable(context: Context): Boolean {
        val connectivityManager = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null &&
                (activeNetwork.state == NetworkInfo.State.CONNECTED || activeNetwork.state == NetworkInfo.State.SUSPENDED)
    }

    interface OfflineCallback {
        fun onOnline()
        fun onOffline()
    }
}
