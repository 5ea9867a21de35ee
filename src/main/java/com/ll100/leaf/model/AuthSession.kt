/*
 * Holds access and refresh tokens with an upgrade flag, and builds a Bearer header value from the
 * access token.
 */
package com.ll100.leaf.model

class AuthSession : BaseModel() {
    var accessToken: String? = null
    var refreshToken: String? = null
    var requireUpgrade = false

    fun httpAuthorizationHeader(): String {
        return "Bearer ${accessToken}"
    }
}
