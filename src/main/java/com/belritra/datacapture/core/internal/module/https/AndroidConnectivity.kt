/*
 * Reports the current network as Wi-Fi, cellular or none, using the Android ConnectivityManager
 * that is fetched once from the application context when the object is built. Any other kind of
 * network counts as none.
 */
package com.belritra.datacapture.core.internal.module.https

import android.content.Context.CONNECTIVITY_SERVICE
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.belritra.datacapture.core.internal.module.https.Connectivity.ConnectionType
import com.belritra.datacapture.core.internal.sdk.AppAndroidEnvironment

internal class AndroidConnectivity : Connectivity {

    private val connectivityManager = AppAndroidEnvironment.applicationContext
        .getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

    override fun getConnectionType(): Connectivity.ConnectionType = when {
        // On API 23 and later the active network's capabilities decide the result, and no
        // connected check is made. A network that offers both transports is reported as WIFI,
        // because Wi-Fi is tested first.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
            connectivityManager.activeNetwork?.let(connectivityManager::getNetworkCapabilities)?.let {
                when {
                    it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
                    it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.CELLULAR
                    else -> null
                }
            } ?: ConnectionType.NONE
        }

        else -> {
            // Older releases use the active NetworkInfo instead, which must report connected.
            // Network types other than Wi-Fi and mobile also end as NONE.
            connectivityManager.activeNetworkInfo
                ?.takeIf { it.isConnected }?.let {
                    when {
                        it.type == ConnectivityManager.TYPE_WIFI -> ConnectionType.WIFI
                        it.type == ConnectivityManager.TYPE_MOBILE -> ConnectionType.CELLULAR
                        else -> null
                    }
                } ?: ConnectionType.NONE
        }
    }
}
