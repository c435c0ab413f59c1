/*
 * Maps the native session interface onto one OkHttpClient, which is built at construction and
 * shared by all of the session's requests. Each startRequest converts the request, wraps the call
 * in an OkHttpTask with the next id from a per-session counter, and dispatches it at once. The
 * task reports to whatever delegate is set when it finishes. The connectivity interceptor gates
 * every call, and an optional TLS configuration replaces the default trust.
 */
package com.belritra.datacapture.core.internal.module.https

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

internal class OkHttpSession private constructor(
    private val config: NativeHttpsSessionConfiguration,
    private val tlsConfig: TlsConfiguration?,
    connectivity: Connectivity,
    private val cellularAllowed: Boolean
) : NativeHttpsSession() {

    /**
     * The public constructor uses the Android connectivity check and always sets cellularAllowed
     * to false; the interceptor reads config.allowsCellularAccess instead.
     */
    constructor(
        config: NativeHttpsSessionConfiguration,
        tlsConfig: TlsConfiguration?
    ) : this(config, tlsConfig, Connectivity.factory.create(), false)

    private var delegate: NativeHttpsSessionDelegate? = null
    private val client: OkHttpClient
    private val requestCounter = AtomicInteger(0)

    fun isCellularAllowed(): Boolean = cellularAllowed

    init {
        val clientBuilder = OkHttpClient.Builder()
            .callTimeout(config.timeoutInterval, TimeUnit.SECONDS)
            .addInterceptor(ConnectivityInterceptor(connectivity, config.allowsCellularAccess))

        // Without a TLS configuration the client keeps OkHttp's default socket factory and trust.
        if (tlsConfig != null) {
            clientBuilder.sslSocketFactory(tlsConfig.socketFactory, tlsConfig.trustManager)
        }

        client = clientBuilder.build()
    }

    override fun getConfiguration(): NativeHttpsSessionConfiguration = config

    override fun getDelegate(): NativeHttpsSessionDelegate? = delegate

    override fun setDelegate(delegate: NativeHttpsSessionDelegate?) {
        this.delegate = delegate
    }

    override fun startRequest(request: NativeHttpsRequest): NativeHttpsTask {
        val contentType = request.headers["Content-Type"]
        // The header key must be exactly "Content-Type". If it is missing or does not parse, the
        // body is sent with no media type.
        val mediaType = contentType?.let(MediaType::parse)
        val requestBody = request.body?.let { RequestBody.create(mediaType, it) }
        val okHttpRequest = Request.Builder()
            .method(request.method.toString(), requestBody)
            .url(request.url)
            .headers(Headers.of(request.headers))
            .build()
        val okHttpCall = client.newCall(okHttpRequest)
        // Ids start at 0 for each session, and the task is dispatched before it is returned.
        return OkHttpTask(
            this,
            request,
            okHttpCall,
            requestCounter.getAndIncrement()
        ).apply { dispatch() }
    }
}
