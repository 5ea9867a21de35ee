/*
 * Builds a GET for one class, filling "{clazz}" from withClazzId; both setters return Unit, so
 * they are called as separate statements before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SchoolClass
import okhttp3.Request

class ClazzDetail : ResponseRequest<SchoolClass>(), RequestTarget {
    fun withClazzId(id: Long) {
        this.interpolations["clazz"] = id
    }

    fun withEndpoint() {
        this.endpoint = "/v2/clazzes/{clazz}"
    }

    override fun buildRequest(baseUrl: String): Request {
        val builder = buildRequestBuilder(baseUrl)
        return builder.get().build()
    }

}
