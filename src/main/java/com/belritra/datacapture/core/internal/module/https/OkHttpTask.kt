/*
 * Tracks one OkHttp call for the native task interface. State starts as ACTIVE and becomes
 * COMPLETED through onResponse or onFailure, or CANCELLED through cancel, with each change made
 * under the task's own monitor. The delegate is told only after a result is stored, so a cancelled
 * task never notifies it, even when OkHttp later reports the cancelled call as a failure.
 */
package com.belritra.datacapture.core.internal.module.https

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class OkHttpTask(
    private val session: OkHttpSession,
    private val request: NativeHttpsRequest,
    private val call: Call,
    private val id: Int,
) : NativeHttpsTask(), Callback {

    override fun start() {
        throw UnsupportedOperationException()
    }

    override fun getId(): Int = id

    /**
     * Progress is either 1 after completion, or 0 while active or after cancellation.
     */
    override fun getProgress(): Float = when (state) {
        NativeHttpsTaskState.COMPLETED -> 1f
        else -> 0f
    }

    override fun getRequest(): NativeHttpsRequest = request

    @Synchronized
    override fun getResponse(): NativeHttpsResponse? = response

    @Synchronized
    override fun getError(): NativeHttpsError? = error?.let { NativeHttpsError() }

    @Synchronized
    override fun getState(): NativeHttpsTaskState = state

    private var state: NativeHttpsTaskState = NativeHttpsTaskState.ACTIVE
    private var response: NativeHttpsResponse? = null
    private var error: Throwable? = null

    fun dispatch() {
        // Executes the call on the calling thread if cellular access is allowed, otherwise enqueues it.
        if (session.isCellularAllowed()) {
            try {
                val response = call.execute()
                onResponse(call, response)
            } catch (exception: IOException) {
                onFailure(call, exception)
            }
        } else {
            call.enqueue(this)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The lock makes the CANCELLED check and the result write atomic with respect to cancel.
        synchronized(this) {
            if (state == NativeHttpsTaskState.CANCELLED) {
                return
            }
            // Repeated headers are merged, so a header sent twice with the values a and b is
            // stored as "a, b".
            this.response = NativeHttpsResponse(
                response.code(),
                HashMap(response.headers().toMultimap()
                    .mapValues { it.value.joinToString(", ") }),
                response.body()?.bytes()
            )
            state = NativeHttpsTaskState.COMPLETED
        }
        // Called outside the lock, so the delegate's code runs without holding the task's monitor,
        // while getState already returns COMPLETED.
        session.getDelegate()?.didComplete(session, this)
    }

    override fun onFailure(call: Call, e: IOException) {
        synchronized(this) {
            if (state == NativeHttpsTaskState.CANCELLED) {
                return
            }
            error = e
            state = NativeHttpsTaskState.COMPLETED
        }
        session.getDelegate()?.didComplete(session, this)
    }

    override fun cancel() {
        synchronized(this) {
            // A finished task stays as it is and its call is not cancelled; an ACTIVE or CANCELLED
            // task becomes CANCELLED.
            if (state == NativeHttpsTaskState.COMPLETED) {
                return
            }
            state = NativeHttpsTaskState.CANCELLED
        }
        // The call is cancelled outside the lock, and any callback this triggers returns early on
        // the CANCELLED check.
        call.cancel()
    }
}
