/*
 * IOException signalling a call refused over a disallowed cellular network.
 */
package com.belritra.datacapture.core.internal.module.https

import java.io.IOException

class CellularAccessException : IOException()
