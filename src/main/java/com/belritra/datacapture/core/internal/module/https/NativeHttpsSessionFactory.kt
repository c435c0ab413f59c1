/*
 * Builds sessions from a configuration; tests use an OkHttp-based implementation.
 */
package com.belritra.datacapture.core.internal.module.https

abstract class NativeHttpsSessionFactory {
    abstract fun create(config: NativeHttpsSessionConfiguration): NativeHttpsSession
}
