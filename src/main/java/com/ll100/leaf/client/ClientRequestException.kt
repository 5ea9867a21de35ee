/*
 * Carries the response headers alongside the message; when none are given the map is empty, never
 * null.
 */
package com.ll100.leaf.client

/**
 * A failed server request. The response headers (names lowercased) travel with it, so a handler
 * can read values such as "captcha-key".
 */
open class ClientRequestException(message: String, private val headers: Map<String, String> = emptyMap()) : Exception(message) {
    fun headers(): Map<String, String> {
        return headers
    }
}
