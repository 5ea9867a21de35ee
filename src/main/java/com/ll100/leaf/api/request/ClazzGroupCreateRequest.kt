/*
 * Builds a POST that creates a group inside one teacher class and expects a Classroom back.
 * initEndpoint sets the path, setClazzId fills {clazz}, and the name and student ids go in as form
 * fields.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.Classroom
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

class ClazzGroupCreateRequest : ResponseRequest<Classroom>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .post(buildRequestBody())
            .build()
    }

    fun initEndpoint() {
        setEndpoint("/v3/teachers/clazzes/{clazz}/groups")
    }

    fun setClazzId(clazzId: Long) {
        interpolations["clazz"] = clazzId
    }

    fun setName(name: String) {
        addFormField("name", name)
    }

    /**
     * Each id is added under the same repeated array key, so an empty list adds no ids.
     */
    fun addStudentshipIds(studentshipIds: List<Long>) {
        studentshipIds.forEach {
            addFormField("studentship_ids[]", it)
        }
    }
}
