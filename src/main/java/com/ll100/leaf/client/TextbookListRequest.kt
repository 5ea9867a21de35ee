/*
 * Builds a GET on the teachers' textbook list, narrowed by one schoolbook_id query parameter;
 * prepare sets the path and each method returns this for chaining.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CoursewarePackage
import okhttp3.Request

/**
 * Lists the textbooks (courseware packages) of one schoolbook for a teacher.
 */
class TextbookListRequest : ListResultRequest<CoursewarePackage>(), RequestTarget {

    fun prepare(): TextbookListRequest {
        setEndpoint("/v2/teachers/textbooks")
        return this
    }

    fun setSchoolbookId(schoolbookId: Long): TextbookListRequest {
        addQueryParam("schoolbook_id", schoolbookId)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
