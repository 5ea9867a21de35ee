/*
 * Builds a GET for one homework from the student side; withHomeworkId fills "{homework}" and
 * withEndpoint sets the template, both before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CoursewareSelection
import okhttp3.Request

class StudentHomework : ResponseRequest<CoursewareSelection>(), RequestTarget {
    fun withHomeworkId(id: Long): StudentHomework {
        this.interpolations["homework"] = id
        return this
    }

    fun withEndpoint(): StudentHomework {
        this.endpoint = "/v2/students/homeworks/{homework}"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        val builder = buildRequestBuilder(baseUrl)
        return builder.get().build()
    }

}
