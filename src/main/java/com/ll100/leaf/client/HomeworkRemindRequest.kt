/*
 * Builds a POST on one homework's remind path, with the body from buildRequestBody, and parses the
 * reply as a CoursewareSelection.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CoursewareSelection
import okhttp3.Request

class HomeworkRemindRequest : ResponseRequest<CoursewareSelection>(), RequestTarget {

    fun withHomework(homework: Long): HomeworkRemindRequest {
        // Keyed to the {homework} placeholder of the endpoint.
        this.interpolations["homework"] = homework
        return this
    }

    fun initEndpoint(): HomeworkRemindRequest {
        this.setEndpoint("/v2/teachers/homeworks/{homework}/remind")
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return this.buildRequestBuilder(baseUrl).post(this.buildRequestBody()).build()
    }
}
