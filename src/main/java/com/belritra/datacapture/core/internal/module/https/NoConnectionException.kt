/*
 * IOException signalling a call refused because no usable network was found.
 */
package com.belritra.datacapture.core.internal.module.https

import java.io.IOException

class NoConnectionException : IOException()
