/*
 * Produces X509 trust managers from either the platform's trusted roots or certificates read from
 * an app asset; both routes share one helper that takes the first X509TrustManager the default
 * TrustManagerFactory offers.
 */
package com.belritra.datacapture.core.internal.module.device

import com.belritra.datacapture.core.internal.sdk.AppAndroidEnvironment
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class TrustManagerProvider {
    fun systemTrustManager(): X509TrustManager = trustManagerOf(null)

    /**
     * Trusts the X.509 certificates of the app's asset. Throws IOException if it can't be read.
     */
    fun assetTrustManager(assetName: String): X509TrustManager {
        // Loading with null gives an empty in-memory store, so only the asset's certificates are
        // trusted.
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        // Each certificate in the stream gets its own alias cert0, cert1 and so on; use closes the
        // stream even if parsing throws.
        AppAndroidEnvironment.applicationContext.assets.open(assetName).use { stream ->
            CertificateFactory.getInstance("X.509").generateCertificates(stream)
                .forEachIndexed { i, cert -> keyStore.setCertificateEntry("cert$i", cert) }
        }
        return trustManagerOf(keyStore)
    }

    // A null key store selects the system's trusted certificates.
    private fun trustManagerOf(keyStore: KeyStore?): X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()

    companion object {
        @JvmField val instance = TrustManagerProvider()
    }
}
