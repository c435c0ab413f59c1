/*
 * Robolectric tests that drive the session module against a local HTTPS MockWebServer presenting a
 * certificate from the test assets. Tests start tasks and wait on a queue fed by the session
 * delegate. Network state is faked with ConnectivityManager shadows, covering the cellular and
 * offline checks and both the capabilities and NetworkInfo paths of connection typing.
 */
package com.belritra.datacapture.core.internal.module.https

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Build
import com.belritra.datacapture.core.internal.module.https.Connectivity.ConnectionType
import com.belritra.datacapture.core.internal.sdk.AppAndroidEnvironment
import java.io.File
import java.security.KeyFactory
import java.security.KeyPair
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HttpsModuleTest {
    /**
     * Finished tasks in callback order; the blocking poll lets tests wait for asynchronous
     * completions.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    private val server = MockWebServer()
    private val done = LinkedBlockingQueue<NativeHttpsTask>()

    @Before
    fun setUp() {
        // TrustManagerProvider reads assets through this context, so it is set before any session
        // exists.
        AppAndroidEnvironment.applicationContext = app
        val cert = CertificateFactory.getInstance("X.509")
            .generateCertificate(File("src/test/assets/belritra.pem").inputStream()) as X509Certificate
        // The regex drops the dashed PEM header and footer lines; the MIME decoder skips line
        // breaks before the bytes are parsed as a PKCS8 EC key.
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder()
            .decode(javaClass.getResource("/belritra-key.pem")!!.readText().replace(Regex("-.*-"), ""))))
        // Only a client trusting this asset certificate can complete the handshake.
        serve(server, HeldCertificate(KeyPair(cert.publicKey, key), cert))
        network(TRANSPORT_WIFI)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun serve(server: MockWebServer, cert: HeldCertificate) = server.useHttps(
        HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)

    private fun network(vararg transports: Int) = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { c -> transports.forEach { shadowOf(c).addTransportType(it) } })

    /**
     * Defaults: 5 s timeout, cellular off; the delegate feeds done.
     */
    private fun session(timeout: Long = 5, cellular: Boolean = false) =
        OkHttpSessionFactory().create(NativeHttpsSessionConfiguration(timeout, cellular)).apply {
            setDelegate(object : NativeHttpsSessionDelegate() {
                override fun didComplete(session: NativeHttpsSession, task: NativeHttpsTask) {
                    done.add(task)
                }
            })
        }

    /**
     * Starts a request to the root URL of the given server.
     */
    private fun NativeHttpsSession.send(
        method: NativeHttpsMethod = NativeHttpsMethod.GET,
        headers: HashMap<String, String> = HashMap(),
        body: ByteArray? = null,
        to: MockWebServer = server,
    ) = startRequest(NativeHttpsRequest(method, to.url("/").toString(), headers, body))

    /**
     * The !! turns a completion still missing after 10 s into a test failure instead of a hang.
     */
    private fun awaitDone(): NativeHttpsTask = done.poll(10, SECONDS)!!

    /**
     * Failed tasks are still delivered, with an error, no response and progress 1.
     */
    private fun assertFailed(task: NativeHttpsTask) {
        assertSame(task, awaitDone())
        assertNotNull(task.getError())
        assertNull(task.getResponse())
        assertEquals(1f, task.getProgress())
    }

    @Test
    fun requestsCompleteWithTheResponseOverTheAssetsTrust() {
        // Two X-A headers exercise value joining; the empty second response serves the POST.
        server.enqueue(MockResponse().setBody("hi").addHeader("X-A", "a").addHeader("X-A", "b"))
        server.enqueue(MockResponse())
        val session = session()
        val get = session.send()
        assertSame(get, awaitDone())
        val response = get.getResponse()!!
        assertEquals(200, response.statusCode)
        // Names come back lowercased and repeated values joined with a comma and space.
        assertEquals("a, b", response.headers["x-a"])
        assertEquals("hi", String(response.body!!))
        assertEquals(NativeHttpsTaskState.COMPLETED, get.getState())
        assertEquals(1f, get.getProgress())

        val post = session.send(NativeHttpsMethod.POST, hashMapOf("Content-Type" to "application/json"),
            "{}".toByteArray())
        assertSame(post, awaitDone())
        // Ids count from 0 in start order within a session.
        assertEquals(listOf(0, 1), listOf(get.getId(), post.getId()))
        // No extra callback within 300 ms: each task is reported once.
        assertNull(done.poll(300, MILLISECONDS))
        // The first recorded request is the GET, skipped.
        server.takeRequest()
        val sent = server.takeRequest()
        assertEquals("POST", sent.method)
        assertEquals("{}", sent.body.readUtf8())
        assertEquals("application/json", sent.getHeader("Content-Type"))
    }

    @Test
    fun connectionTlsAndTimeoutFailuresCompleteWithAnError() {
        val stranger = MockWebServer()
        // Fresh self-signed certificate for the same host: the name matches but trust fails,
        // isolating a TLS error.
        serve(stranger, HeldCertificate.Builder().addSubjectAlternativeName(server.hostName).build())
        stranger.enqueue(MockResponse())
        assertFailed(session().send(to = stranger))
        stranger.shutdown()
        // A 3 s header delay against a 1 s timeout.
        server.enqueue(MockResponse().setHeadersDelay(3, SECONDS))
        assertFailed(session(timeout = 1).send())
    }

    @Test
    fun cancelDropsTheResultOnlyBeforeCompletion() {
        // The 2 s delay keeps the request in flight so cancel comes first.
        server.enqueue(MockResponse().setHeadersDelay(2, SECONDS))
        val pending = session().send()
        pending.cancel()
        assertEquals(NativeHttpsTaskState.CANCELLED, pending.getState())
        // Cancelling early suppresses the callback.
        assertNull(done.poll(500, MILLISECONDS))
        assertNull(pending.getResponse())

        server.enqueue(MockResponse())
        val finished = session().send()
        awaitDone()
        // Cancelling after completion keeps COMPLETED and the response.
        finished.cancel()
        assertEquals(NativeHttpsTaskState.COMPLETED, finished.getState())
        assertNotNull(finished.getResponse())
        // A finished task cannot be started again.
        assertThrows(UnsupportedOperationException::class.java) { finished.start() }
    }

    @Test
    fun networkCheckStopsRequestsBeforeTheyAreSent() {
        server.enqueue(MockResponse())
        // A cellular-only network with cellular access off fails before anything is sent.
        network(TRANSPORT_CELLULAR)
        assertFailed(session().send())
        // With cellular allowed the same network succeeds, using the only enqueued response.
        assertNotNull(session(cellular = true).send().also { assertSame(it, awaitDone()) }.getResponse())
        shadowOf(cm).setActiveNetworkInfo(null)
        assertFailed(session(cellular = true).send())
        // Only the permitted request reached the server.
        assertEquals(1, server.requestCount)

        // Runs one OkHttp call through the interceptor with a stubbed connection type, checking
        // each type's exception without a session.
        fun call(type: ConnectionType) = OkHttpClient.Builder()
            .addInterceptor(ConnectivityInterceptor(object : Connectivity {
                override fun getConnectionType() = type
            }, false))
            .build().newCall(Request.Builder().url(server.url("/")).build()).execute()
        assertThrows(NoConnectionException::class.java) { call(ConnectionType.NONE) }
        assertThrows(CellularAccessException::class.java) { call(ConnectionType.CELLULAR) }
    }

    @Test
    fun connectionTypeFollowsTheActiveNetwork() {
        fun type() = Connectivity.factory.create().getConnectionType()
        network(TRANSPORT_CELLULAR)
        assertEquals(ConnectionType.CELLULAR, type())
        // Wi-Fi wins over cellular, and Ethernet alone counts as NONE.
        network(TRANSPORT_WIFI, TRANSPORT_CELLULAR)
        assertEquals(ConnectionType.WIFI, type())
        network(TRANSPORT_ETHERNET)
        assertEquals(ConnectionType.NONE, type())
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(ConnectionType.NONE, type())

        // SDK level 22 forces the path that reads the active NetworkInfo type and connected flag
        // instead of capabilities.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 22)
        fun info(type: Int, connected: Boolean): ConnectionType {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, type, 0, true, connected))
            return type()
        }
        assertEquals(ConnectionType.WIFI, info(ConnectivityManager.TYPE_WIFI, true))
        assertEquals(ConnectionType.CELLULAR, info(ConnectivityManager.TYPE_MOBILE, true))
        // Wi-Fi that is not connected still gives NONE.
        assertEquals(ConnectionType.NONE, info(ConnectivityManager.TYPE_WIFI, false))
    }

    @Test
    fun unreadableTrustAssetGivesNoTlsConfiguration() {
        // An unreadable asset yields null rather than throwing.
        assertNull(TlsConfiguration.factory.fromAsset("missing.pem"))
    }
}
