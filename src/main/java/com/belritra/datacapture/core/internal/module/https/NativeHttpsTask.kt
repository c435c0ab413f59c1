/*
 * Handle for one request: id, progress, state and, once finished, either a response or an error;
 * cancel before completion suppresses the callback.
 */
package com.belritra.datacapture.core.internal.module.https

abstract class NativeHttpsTask {
    abstract fun start()

    abstract fun getId(): Int

    abstract fun getProgress(): Float

    abstract fun getRequest(): NativeHttpsRequest

    abstract fun getResponse(): NativeHttpsResponse?

    abstract fun getError(): NativeHttpsError?

    abstract fun getState(): NativeHttpsTaskState

    abstract fun cancel()
}
