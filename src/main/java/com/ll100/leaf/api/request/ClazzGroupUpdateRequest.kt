/*
 * Builds a PATCH on one group of a teacher class, addressed by the {clazz} and {group} path
 * placeholders.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.Classroom
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

class ClazzGroupUpdateRequest : ResponseRequest<Classroom>(), RequestTarget {

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .patch(buildRequestBody())
            .build()

    }

    fun initEndpoint() {
        setEndpoint("/v3/teachers/clazzes/{clazz}/groups/{group}")
    }

    fun setClazzId(clazzId: Long) {
        interpolations["clazz"] = clazzId
    }

    fun setGroup(group: Classroom) {
        interpolations["group"] = group.id
    }

    /**
     * Unlike the create request, the name and student ids go into the query string rather than
     * form fields. They do not go through buildRequestBody, which supplies the PATCH body.
     */
    fun setName(name: String) {
        addQueryParam("name", name)
    }

    fun addStudentshipIds(studentshipIds: List<Long>) {
        studentshipIds.forEach {
            addQueryParam("studentship_ids[]", it)
        }
    }
}
