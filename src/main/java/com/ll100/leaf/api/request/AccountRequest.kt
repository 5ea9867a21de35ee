/*
 * Fetches the account profile as a UserProfile with a GET on /v3/account; initEndpoint is the only
 * code here that sets the endpoint.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

class AccountRequest : ResponseRequest<UserProfile>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

    fun initEndpoint() {
        endpoint = "/v3/account"
    }
}
