package com.belritra.datacapture.core.internal.module.https

/**
 * timeoutInterval is in seconds.
 */
class NativeHttpsSessionConfiguration(
    val timeoutInterval: Long,
    val allowsCellularAccess: Boolean
)
