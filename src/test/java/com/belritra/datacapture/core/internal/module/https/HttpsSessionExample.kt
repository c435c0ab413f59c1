/*
 * The example: does the SDK caller's part and sends one request through the module. Run it as
 * README.md says: mvn -q test -Dtest=HttpsSessionExample -Durl=https://localhost:8443/
 */
package com.belritra.datacapture.core.internal.module.https

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import com.belritra.datacapture.core.internal.sdk.AppAndroidEnvironment
import java.util.concurrent.CountDownLatch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class HttpsSessionExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        AppAndroidEnvironment.applicationContext = app
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The network property picks the faked network: none clears it, cellular gives cellular
        // only, anything else gives Wi-Fi.
        val network = System.getProperty("network", "wifi")
        if (network == "none") {
            shadowOf(cm).setActiveNetworkInfo(null)
        } else {
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(if (network == "cellular") TRANSPORT_CELLULAR else TRANSPORT_WIFI)
            })
        }

        // Timeout is read in seconds, default 30; cellular access defaults to false, so a cellular
        // network fails unless allowed.
        val session = OkHttpSessionFactory().create(NativeHttpsSessionConfiguration(
            System.getProperty("timeout", "30").toLong(),
            System.getProperty("allowsCellularAccess", "false").toBoolean()
        ))
        // Released by the delegate; the await below has no timeout, so the run blocks until the
        // task is reported.
        val completed = CountDownLatch(1)
        session.setDelegate(object : NativeHttpsSessionDelegate() {
            override fun didComplete(session: NativeHttpsSession, task: NativeHttpsTask) = completed.countDown()
        })
        val headers = HashMap<String, String>()
        // Content-Type is the only header the example can set.
        System.getProperty("contentType")?.let { headers["Content-Type"] = it }
        // The method property must equal an enum constant name exactly, or valueOf throws
        // IllegalArgumentException.
        val task = session.startRequest(NativeHttpsRequest(
            NativeHttpsMethod.valueOf(System.getProperty("method", "GET")),
            System.getProperty("url"),
            headers,
            System.getProperty("body")?.toByteArray()
        ))
        completed.await()

        // State shows whether the task completed or was cancelled.
        println("task ${task.getId()}: ${task.getState()}")
        // A null response means the task failed, and the run stops after saying so.
        val response = task.getResponse() ?: return println("the request failed")
        println("status ${response.statusCode}")
        response.headers.forEach { (name, value) -> println("$name: $value") }
        // Body bytes decode with the default charset; an absent body prints null.
        println(response.body?.let { String(it) })
    }
}
