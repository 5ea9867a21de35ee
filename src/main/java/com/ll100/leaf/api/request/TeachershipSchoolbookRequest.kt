/*
 * Gets the Schoolbook tied to one teachership with a GET. setTeachership fills the {teachership}
 * placeholder in the endpoint set by setPath, and both must run before buildRequest.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

class TeachershipSchoolbookRequest : ResponseRequest<Schoolbook>(), RequestTarget {

    fun setTeachership(teachership: Long) {
        interpolations["teachership"] = teachership
    }

    fun setPath() {
        setEndpoint("/v3/teachers/teacherships/{teachership}/schoolbook")
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

}
