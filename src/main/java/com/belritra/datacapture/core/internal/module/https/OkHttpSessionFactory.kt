package com.belritra.datacapture.core.internal.module.https

class OkHttpSessionFactory : NativeHttpsSessionFactory() {
    override fun create(config: NativeHttpsSessionConfiguration): NativeHttpsSession {
        // Every session reloads belritra.pem. If loading fails, the session uses default trust.
        val tlsConfig = TlsConfiguration.factory.fromAsset("belritra.pem")

        return OkHttpSession(config, tlsConfig)
    }
}
