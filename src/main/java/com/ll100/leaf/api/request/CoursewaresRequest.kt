/*
 * Lists student coursewares as Courseware items with a GET on /v3/students/coursewares. The
 * setters add query parameters for the textbook, schoolbook and limit, initEndpoint sets the path,
 * and buildRequest sends the result.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.Courseware
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import okhttp3.Request

class CoursewaresRequest : ListResultRequest<Courseware>(), RequestTarget {

    fun addSchoolbookId(schoolbookId: Long) {
        addQueryParam("textbook[schoolbook_ids]", schoolbookId)
    }

    fun setTextbookId(textbookId: Long?) {
        // A null id adds no textbook_id parameter at all.
        textbookId?.let {
            addQueryParam("textbook_id", it)
        }
    }

    fun setLimit(limit: Int) {
        addQueryParam("limit", limit)
    }

    fun initEndpoint() {
        endpoint = "/v3/students/coursewares"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
