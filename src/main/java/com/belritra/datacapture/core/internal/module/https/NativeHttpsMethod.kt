/*
 * Lists the four HTTP request methods a task may send.
 */
package com.belritra.datacapture.core.internal.module.https

/**
 * toString() gives the HTTP verb.
 */
enum class NativeHttpsMethod {
    GET,
    POST,
    PUT,
    DELETE,
}
