/*
 * Fetches the student list of one teacher class with a GET. initEndpoint must set the path and
 * setClazzId must fill its {clazz} placeholder before buildRequest.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.StudentRef
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import okhttp3.Request

class ClazzStudentshipsRequest : ListResultRequest<StudentRef>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .get()
            .build()
    }

    fun initEndpoint() {
        setEndpoint("/v3/teachers/clazzes/{clazz}/studentships")
    }

    fun setClazzId(clazzId: Long) {
        interpolations["clazz"] = clazzId
    }

}
