/*
 * Gets one TestPaperDetail by token from the teachers' API with a GET. setToken fills the {token}
 * placeholder in the endpoint that setPath sets before buildRequest.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.TestPaperDetail
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

class TeacherTestPaperInfoRequest : ResponseRequest<TestPaperDetail>(), RequestTarget {

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun setPath() {
        setEndpoint("/v3/teachers/test_paper_infos/{token}")
    }

}
