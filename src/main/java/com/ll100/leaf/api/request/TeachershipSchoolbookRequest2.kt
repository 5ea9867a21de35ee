/*
 * Builds a GET for the schoolbook tied to one teachership and returns a single Schoolbook. The
 * {teachership} placeholder can be filled from a Teachership object or from a raw id. Both setters
 * write the same key, so the later call wins.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Teachership
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

class TeachershipSchoolbookRequest2 : ResponseRequest<Schoolbook>(), RequestTarget {

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .get()
            .build()
    }

    fun initEndpoint() {
        setEndpoint("/v3/teachers/teacherships/{teachership}/schoolbook")
    }

    fun setTeachership(teachership: Teachership) {
        interpolations["teachership"] = teachership.id
    }

    fun setTeachershipId(id: Long) {
        interpolations["teachership"] = id
    }
}
