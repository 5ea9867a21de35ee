/*
 * Lists teacher homeworks as Courseware2 items with a GET on /v3/teachers/homeworks. Each setter
 * adds one query parameter for class, textbook, filter, limit or tags.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import okhttp3.Request

class TeacherHomeworksRequest : ListResultRequest<Courseware2>(), RequestTarget {

    fun setClazzId(clazzId: Long) {
        addQueryParam("clazz_id", clazzId)
    }

    fun setTextbookId(textbookId: Long) {
        addQueryParam("textbook_id", textbookId)
    }

    fun setFilter(filter: String) {
        addQueryParam("filter", filter)
    }

    fun initEndpoint() {
        endpoint = "/v3/teachers/homeworks"
    }

    fun addTagList(tagList: List<String>?) {
        // A null list adds nothing. Otherwise addQueryParam is called once per tag with the same
        // key, so ["a", "b"] makes two calls.
        tagList?.forEach {
            addQueryParam("courseware[tag_list][]", it)
        }
    }

    fun setLimit(limit: Int) {
        addQueryParam("limit", limit)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
