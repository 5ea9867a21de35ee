/*
 * Builds a POST that exchanges a perishable token, placed into the endpoint path, for an
 * AuthSession. It gives a 404 reply its own message before the shared error mapping runs.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AuthSession
import java.net.HttpURLConnection
import okhttp3.Request
import okhttp3.Response

class AccessTokenRequest : ResponseRequest<AuthSession>(), Endpoint {

    fun setPerishableToken(perishableToken: String): AccessTokenRequest {
        this.interpolations["perishable_token"] = perishableToken
        return this
    }

    fun initEndpoint(): AccessTokenRequest {
        this.setEndpoint("/v2/personations/{perishable_token}/access_token")
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return this.buildRequestBuilder(baseUrl).post(this.buildRequestBody()).build()
    }

    override fun handleError(response: Response): AuthSession {
        // Checked first because the shared handleError has no 404 branch, so a 404 would otherwise
        // reach its generic fallback message.
        if (HttpURLConnection.HTTP_NOT_FOUND == response.code()) {
            throw ClientRequestException("二维码无效")
        }
        return super.handleError(response)
    }
}
