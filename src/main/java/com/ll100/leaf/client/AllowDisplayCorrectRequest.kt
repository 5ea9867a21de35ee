/*
 * Builds a PATCH on one homework's allow_display_correct path and parses the reply as a
 * CoursewareSelection.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CoursewareSelection
import okhttp3.Request

class AllowDisplayCorrectRequest : ResponseRequest<CoursewareSelection>(), RequestTarget {

    fun withHomework(homework: Long): AllowDisplayCorrectRequest {
        // The key matches the {homework} placeholder in the endpoint, and a raw id is taken here
        // rather than a model object.
        this.interpolations["homework"] = homework
        return this
    }

    fun initEndpoint(): AllowDisplayCorrectRequest {
        this.setEndpoint("/v2/teachers/homeworks/{homework}/allow_display_correct")
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return this.buildRequestBuilder(baseUrl).patch(this.buildRequestBody()).build()
    }
}
