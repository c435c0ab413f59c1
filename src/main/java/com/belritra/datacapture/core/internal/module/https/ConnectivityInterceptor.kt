/*
 * Runs before each OkHttp call goes ahead. It fails the call with an IOException subtype when
 * there is no network, or when the network is cellular and cellular use is off. Otherwise the
 * request passes through unchanged.
 */
package com.belritra.datacapture.core.internal.module.https

import com.belritra.datacapture.core.internal.module.https.Connectivity.ConnectionType.CELLULAR
import com.belritra.datacapture.core.internal.module.https.Connectivity.ConnectionType.NONE
import okhttp3.Interceptor
import okhttp3.Response

class ConnectivityInterceptor(
    private val connectivity: Connectivity,
    private val allowsCellularAccess: Boolean
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val connectionType = connectivity.getConnectionType()
        // Wi-Fi always passes, and cellular passes only when allowsCellularAccess is true.
        if (connectionType == NONE) {
            throw NoConnectionException()
        } else if (connectionType == CELLULAR && !allowsCellularAccess) {
            throw CellularAccessException()
        }
        return chain.proceed(chain.request())
    }
}
