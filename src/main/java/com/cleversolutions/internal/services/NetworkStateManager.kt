/*
 * Tracks whether the device is online and holds Runnables in pending until it is. runWhenConnected
 * in the base class adds the action, then flushes the whole queue through EventUtils.invokeAll if
 * isConnected is true. The legacy subclass registers one connectivity broadcast receiver after
 * that step when pending still has a root. On the first broadcast that finds a connection, the
 * receiver unregisters itself and flushes. The API 21 subclass registers a callback for
 * internet-capable networks once, in its constructor, and posts a flush to the given Handler on
 * every onAvailable.
 */
package com.cleversolutions.internal.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.internal.EventUtils

/** Connectivity from the system's ConnectivityManager; without a context it counts as connected. */
abstract class NetworkStateManager(private val context: Context?) {
    protected val pending = CASEvent<Runnable>()
    protected val connectivity = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    fun getContext() = context

    /**
     * With no context, connectivity is null and this returns true. With a context but no active
     * network it returns false.
     */
    @Suppress("DEPRECATION")
    fun isConnected() = connectivity?.activeNetworkInfo?.isConnected ?: (context == null)

    /** Runs the action now when connected, else once the network is back. */
    open fun runWhenConnected(action: Runnable) {
        pending.add(action)
        if (isConnected()) EventUtils.invokeAll(pending)
    }
}

class NetworkStateManagerLegacy(context: Context?) : NetworkStateManager(context) {
    private var receiver: BroadcastReceiver? = null

    @Suppress("DEPRECATION")
    override fun runWhenConnected(action: Runnable) {
        super.runWhenConnected(action)
        val context = getContext()
        // Keeps at most one receiver registered. None is needed when nothing is left queued or
        // there is no context to register on.
        if (pending.getRoot() == null || receiver != null || context == null) return
        receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (!isConnected()) return
                context.unregisterReceiver(this)
                receiver = null
                EventUtils.invokeAll(pending)
            }
        }
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }
}

class NetworkStateManagerApi21(context: Context, handler: Handler) : NetworkStateManager(context) {
    init {
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        connectivity?.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handler.post { EventUtils.invokeAll(pending) }
            }
        })
    }
}
