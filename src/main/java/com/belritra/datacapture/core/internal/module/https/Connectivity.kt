/*
 * Gives the connection type used to gate requests; the factory, exposed to Java as a static field,
 * always builds the Android implementation.
 */
package com.belritra.datacapture.core.internal.module.https

interface Connectivity {
    fun getConnectionType(): ConnectionType

    enum class ConnectionType {
        NONE,
        WIFI,
        CELLULAR,
    }

    object ConnectivityFactory {
        fun create(): Connectivity = AndroidConnectivity()
    }

    companion object {
        @JvmField val factory = ConnectivityFactory
    }
}
