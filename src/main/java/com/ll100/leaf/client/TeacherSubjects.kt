/*
 * Builds a GET for the teacher's subjects; prepare sets the fixed endpoint and must run before
 * buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Subject
import okhttp3.Request

class TeacherSubjects : ListResultRequest<Subject>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        val builder = buildRequestBuilder(baseUrl)
        return builder.get().build()
    }

    fun prepare(): TeacherSubjects {
        this.endpoint = "/v2/teachers/subjects"
        return this
    }

}
