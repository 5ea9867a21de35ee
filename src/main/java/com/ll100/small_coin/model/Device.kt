/*
 * Holds the device's access token and forms the authorization header value from it.
 */
package com.ll100.small_coin.model

/**
 * A device registered with the device service; its access token authorises the later device
 * requests (topic subscription, upgrade check).
 */
class Device {
    var accessToken: String? = null

    /**
     * Formats the token as a Bearer credential, e.g. the token abc gives "Bearer abc".
     */
    fun httpAuthorizationHeader(): String {
        return "Bearer ${accessToken}"
    }
}
