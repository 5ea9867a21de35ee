/*
 * Builds a GET for the class list; prepare must run first to set the endpoint, and it returns the
 * same instance for chaining.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SchoolClass
import okhttp3.Request

class ClazzList : ListResultRequest<SchoolClass>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        val builder = buildRequestBuilder(baseUrl)
        return builder.get().build()
    }

    fun prepare(): ClazzList {
        this.endpoint = "/v2/clazzes"
        return this
    }

}
