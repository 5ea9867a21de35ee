/*
 * Builds a GET for a student test paper detail, addressed by a token placed in the path. setToken
 * fills {token} and initEndpoint sets the template, and both must run before buildRequest.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.TestPaperDetail
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

class TestPaperInfoRequest : ResponseRequest<TestPaperDetail>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .get()
            .build()
    }

    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun initEndpoint() {
        setEndpoint("/v3/students/test_paper_infos/{token}")
    }
}
