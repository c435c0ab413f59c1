/*
 * Task lifecycle: ACTIVE, then either COMPLETED or CANCELLED, never both.
 */
package com.belritra.datacapture.core.internal.module.https

enum class NativeHttpsTaskState {
    ACTIVE,
    COMPLETED,
    CANCELLED,
}
