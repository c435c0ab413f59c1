/*
 * Empty marker type a task reports when its request fails.
 */
package com.belritra.datacapture.core.internal.module.https

class NativeHttpsError
