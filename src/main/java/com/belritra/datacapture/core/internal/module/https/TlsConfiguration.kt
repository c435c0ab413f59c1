/*
 * Pairs an SSL socket factory with the trust manager it was built from, since OkHttp takes the two
 * together. fromAsset accepts a certificate if the system trust manager accepts it or, failing
 * that, the manager loaded from the named asset does.
 */
package com.belritra.datacapture.core.internal.module.https

import com.belritra.datacapture.core.internal.module.device.TrustManagerProvider
import java.io.IOException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

interface TlsConfiguration {
    val socketFactory: SSLSocketFactory
    val trustManager: X509TrustManager

    object TlsConfigFactory {
        fun fromAsset(assetName: String): TlsConfiguration? = try {
            val sysTrustMgr =
                TrustManagerProvider.instance.systemTrustManager()

            val assetTrustMgr =
                TrustManagerProvider.instance.assetTrustManager(assetName)

            val compositeTrustManager = CompositeTrustManager(sysTrustMgr, assetTrustMgr)
            // The same composite manager backs both members, so OkHttp's checks match the socket's
            // handshake.
            object : TlsConfiguration {
                override val trustManager: X509TrustManager = compositeTrustManager
                override val socketFactory: SSLSocketFactory =
                    SSLContext.getInstance("TLS")
                        .apply { init(null, arrayOf<TrustManager>(compositeTrustManager), null) }
                        .socketFactory
            }
        } catch (e: IOException) {
            // Only an IOException gives null, which leaves the caller on default trust; other
            // exceptions propagate.
            null
        }
    }

    companion object {
        @JvmField val factory = TlsConfigFactory
    }
}
