/*
 * Builds a GET for the spreads of one schoolbook. withSchoolbookId fills "{schoolbook}",
 * withPosition adds a position query parameter, and withEndpoint must run before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Poster
import okhttp3.Request

class SchoolbookSpreads : ListResultRequest<Poster>(), RequestTarget {
    fun withSchoolbookId(id: Long): SchoolbookSpreads {
        this.interpolations["schoolbook"] = id
        return this
    }

    fun withPosition(position: String): SchoolbookSpreads {
        this.addQueryParam("position", position)
        return this
    }

    fun withEndpoint(): SchoolbookSpreads {
        this.endpoint = "/v2/schoolbooks/{schoolbook}/spreads"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        val builder = buildRequestBuilder(baseUrl)
        return builder.get().build()
    }

}
