/*
 * Callback base; the tests and example collect each finished task through it.
 */
package com.belritra.datacapture.core.internal.module.https

/**
 * Implemented by the SDK's caller; told once when each task completes.
 */
abstract class NativeHttpsSessionDelegate {
    abstract fun didComplete(session: NativeHttpsSession, task: NativeHttpsTask)
}
