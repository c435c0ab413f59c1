/*
 * Immutable description of one outgoing request: verb, URL, headers, optional body.
 */
package com.belritra.datacapture.core.internal.module.https

class NativeHttpsRequest(
    val method: NativeHttpsMethod,
    val url: String,
    val headers: HashMap<String, String>,
    val body: ByteArray?
)
