/*
 * Exposes whether the device has a connected network as a cold Flow. Each collector first gets the
 * current state, then updates from a default-network callback that stays registered only while it
 * collects. Repeated equal values are dropped.
 */
package app.tasks.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/** Estado de la red del dispositivo: true mientras hay una red conectada. */
class ConnectivityMonitor(context: Context) {
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val online: Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { trySend(true) }
            // On loss it re-reads the active network instead of sending false, so a loss while
            // another network is still active keeps the value true.
            override fun onLost(network: Network) { trySend(isConnected()) }
        }
        trySend(isConnected())
        cm.registerDefaultNetworkCallback(callback)
        awaitClose { cm.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    @Suppress("DEPRECATION")
    private fun isConnected(): Boolean = cm.activeNetworkInfo?.isConnected == true
}
