/*
 * Revokes an access token with a POST to /oauth/revoke. The holder's token is cleared whether the
 * server accepts or rejects the call. setTokenHolder sets the endpoint and stores the lateinit
 * holder, so it has to run before addToken or the response handlers read that holder. addToken
 * puts the current access token into the form body.
 */
package com.ll100.leaf.client

import okhttp3.Request
import okhttp3.Response

class TokenRevoke: ResponseRequest<String>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        tokenHolder.getToken()

        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }

    override fun parseBody(response: Response): String {
        // The body is closed unread and the result is the fixed text OK.
        response.body()?.close()

        tokenHolder.clearToken()
        return "OK"
    }

    /**
     * Errors are not raised here. The local token is cleared and OK is returned, so logging out
     * finishes locally even when the revoke request fails.
     */
    override fun handleError(response: Response): String {
        tokenHolder.clearToken()

        return "OK"
    }

    lateinit var tokenHolder: TokenHolder
    fun setTokenHolder(tokenHolder: TokenHolder): TokenRevoke {
      setEndpoint("/oauth/revoke")
      this.tokenHolder = tokenHolder
      return this
    }


    fun addToken() {
      addFormField("token", tokenHolder.getToken().accessToken)
    }

}
