/*
 * True when the system reports an active network, which doesn't prove a server is reachable; false
 * if the service is unavailable.
 */
package tv.vhx.util

import android.net.ConnectivityManager
import tv.vhx.VHXApplication

object ConnectivityHelper {
    val hasNetworkAccess: Boolean
        get() = VHXApplication.context.getSystemService(ConnectivityManager::class.java)?.activeNetwork != null
}
