/*
 * Builds a GET for a single schoolbook, parsed as a Textbook; withSchoolbook fills the
 * {schoolbook} placeholder that prepare puts in the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Textbook
import okhttp3.Request

class SchoolbookRequest : ResponseRequest<Textbook>(), RequestTarget {

    fun withSchoolbook(schoolbook: Long): SchoolbookRequest {
        this.interpolations["schoolbook"] = schoolbook
        return this
    }

    fun prepare(): SchoolbookRequest {
        this.setEndpoint("/v2/schoolbooks/{schoolbook}")
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return this.buildRequestBuilder(baseUrl).get().build()
    }
}
