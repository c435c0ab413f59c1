/*
 * Result of a finished request: status code, headers, optional body bytes.
 */
package com.belritra.datacapture.core.internal.module.https

class NativeHttpsResponse(
    val statusCode: Int,
    val headers: HashMap<String, String>,
    val body: ByteArray?
)
