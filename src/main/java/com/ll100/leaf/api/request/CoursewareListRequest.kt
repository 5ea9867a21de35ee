/*
 * Builds a GET that lists teacher coursewares as a list result. The list is narrowed by query
 * parameters added through the setters after initEndpoint.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.Courseware
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import okhttp3.Request

class CoursewareListRequest : ListResultRequest<Courseware>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .get()
            .build()
    }

    fun initEndpoint() {
        setEndpoint("/v3/teachers/coursewares")
    }

    fun addSchoolbookId(schoolbookId: Long) {
        addQueryParam("textbook[schoolbook_ids]", schoolbookId)
    }

    fun setFilter(filter: String) {
        addQueryParam("filter", filter)
    }

    /**
     * A null id adds no parameter, so no textbook filter is sent.
     */
    fun setTextbookId(textbookId: Long?) {
        textbookId?.let {
            addQueryParam("textbook_id", textbookId)
        }
    }

    /**
     * A null list adds nothing. Each tag becomes its own tag_list[] parameter, so two tags add two
     * parameters.
     */
    fun addTagList(list: List<String>?) {
        list?.forEach {
            addQueryParam("tag_list[]", it)
        }
    }

    fun setLimit(limit: Int) {
        addQueryParam("limit", limit)
    }
}
