/*
 * Builds a GET for the current teacher's teacherships as a list result. prepare must be called to
 * set the fixed endpoint before buildRequest.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.Teachership
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import okhttp3.Request

class TeachershipListRequest : ListResultRequest<Teachership>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .get()
            .build()
    }

    fun prepare() {
        setEndpoint("/v3/teachers/my/teacherships")
    }
}
