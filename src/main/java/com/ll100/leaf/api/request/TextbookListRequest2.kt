/*
 * Builds a GET listing student textbooks, narrowed to one schoolbook by a schoolbook_id query
 * parameter. initEndpoint sets the path and setSchoolbookId adds the filter before buildRequest.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.Textbook
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import okhttp3.Request

class TextbookListRequest2 : ListResultRequest<Textbook>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .get()
            .build()
    }

    fun initEndpoint() {
        setEndpoint("/v3/students/textbooks")
    }

    fun setSchoolbookId(schoolbookId: Long) {
        addQueryParam("schoolbook_id", schoolbookId)
    }
}
