/*
 * Session contract: fixed configuration, an optional delegate told of completions, and
 * startRequest, which turns a request into a running task.
 */
package com.belritra.datacapture.core.internal.module.https

abstract class NativeHttpsSession {
    abstract fun getConfiguration(): NativeHttpsSessionConfiguration

    abstract fun getDelegate(): NativeHttpsSessionDelegate?

    abstract fun setDelegate(delegate: NativeHttpsSessionDelegate?)

    abstract fun startRequest(request: NativeHttpsRequest): NativeHttpsTask
}
