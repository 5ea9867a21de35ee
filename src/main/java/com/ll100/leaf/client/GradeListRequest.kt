/*
 * Builds a plain GET on /v2/grades whose JSON reply is parsed as a list of Grade through
 * ListResultRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Grade
import okhttp3.Request

class GradeListRequest : ListResultRequest<Grade>(), RequestTarget {

    override fun buildRequest(baseUrl: String): Request {
        return this.buildRequestBuilder(baseUrl).get().build()
    }

    fun prepare(): GradeListRequest {
        this.setEndpoint("/v2/grades")
        return this
    }
}
