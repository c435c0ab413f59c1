package com.belritra.datacapture.core.internal.module.https

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/*
 * This is a trust manager that uses both the system and the asset trust managers to check if a
 * certificate is trusted.
 */
internal class CompositeTrustManager(
    private val first: X509TrustManager,
    private val second: X509TrustManager
) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        try {
            first.checkClientTrusted(chain, authType)
        } catch (e: CertificateException) {
            second.checkClientTrusted(chain, authType)
        }
    }

    /**
     * Only a CertificateException from the first manager falls through to the second. The second's
     * exception propagates, so a chain is rejected only when both reject it.
     */
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        try {
            first.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            second.checkServerTrusted(chain, authType)
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        // The two issuer lists are concatenated without removing duplicates.
        return first.acceptedIssuers + second.acceptedIssuers
    }
}
