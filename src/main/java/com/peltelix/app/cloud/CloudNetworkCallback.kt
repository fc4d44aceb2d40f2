/*
 * Bridges Android connectivity events to Cloud and the owner settings' sync chip; only onAvailable
 * is overridden, so losing a network triggers nothing here.
 */
package com.peltelix.app.cloud

import android.net.ConnectivityManager
import android.net.Network
import com.peltelix.app.sync.OwnerSettings

class CloudNetworkCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Network is back: retry sign-in if there is no user yet, otherwise send a heartbeat.
        if (Cloud.auth.currentUser == null) Cloud.signIn() else Cloud.beat()
        OwnerSettings.status.compareAndSet(OwnerSettings.Status.OFFLINE, OwnerSettings.Status.SYNCED)
    }
}
