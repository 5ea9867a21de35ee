/*
 * Gets the MediaContent of one listen text by its token with a GET. setToken fills the {token}
 * placeholder in the endpoint set by setPath, and both must run before buildRequest.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.MediaContent
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

class StudentListenTextRequest : ResponseRequest<MediaContent>(), RequestTarget {

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun setPath() {
        setEndpoint("/v3/students/listen_texts/{token}")
    }

}
