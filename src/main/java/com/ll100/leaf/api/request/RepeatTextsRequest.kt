/*
 * Retrieves an AttachmentRecord from the teachers' repeat_texts path with a GET. The template from
 * initEndpoint holds a {token} segment, so the token is expected before buildRequest runs.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.AttachmentRecord
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

/**
 * Gets a repeat text by token; setToken fills the {token} placeholder.
 */
class RepeatTextsRequest : ResponseRequest<AttachmentRecord>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun initEndpoint() {
        endpoint = "/v3/teachers/repeat_texts/{token}"
    }
}
