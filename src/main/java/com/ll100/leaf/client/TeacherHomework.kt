/*
 * Builds a GET on one homework for the teacher view; withHomeworkId fills the {homework}
 * placeholder and withEndpoint sets the path by assigning endpoint directly.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CoursewareSelection
import okhttp3.Request

/**
 * GET of one homework as its teacher sees it (GET /v2/teachers/homeworks/{homework}), the same
 * CoursewareSelection the teacher's allow_display_correct and remind calls answer with.
 */
class TeacherHomework : ResponseRequest<CoursewareSelection>(), RequestTarget {
    fun withHomeworkId(id: Long): TeacherHomework {
        this.interpolations["homework"] = id
        return this
    }

    fun withEndpoint(): TeacherHomework {
        this.endpoint = "/v2/teachers/homeworks/{homework}"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
