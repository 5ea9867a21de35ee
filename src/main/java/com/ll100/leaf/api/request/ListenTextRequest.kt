/*
 * Retrieves MediaContent from the teachers' listen_texts path with a GET. The path template from
 * initEndpoint holds a {token} segment, so the token is expected to be set before buildRequest
 * runs.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.MediaContent
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

/**
 * Gets a listening text by token; setToken fills the {token} placeholder.
 */
class ListenTextRequest : ResponseRequest<MediaContent>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun initEndpoint() {
        endpoint = "/v3/teachers/listen_texts/{token}"
    }
}
