/*
 * Process-wide holder of the host context; reading before assignment throws.
 */
package com.belritra.datacapture.core.internal.sdk

import android.content.Context

/**
 * The host app's context, set by whoever starts the SDK.
 */
object AppAndroidEnvironment {
    lateinit var applicationContext: Context
}
