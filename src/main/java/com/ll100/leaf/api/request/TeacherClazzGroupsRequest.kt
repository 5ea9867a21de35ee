/*
 * Lists the groups of one teacher class as Classroom items with a GET. The class id fills the
 * {clazz} segment of the path.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.Classroom
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import okhttp3.Request

class TeacherClazzGroupsRequest : ListResultRequest<Classroom>(), RequestTarget {
    fun setClazzId(clazzId: Long) {
        interpolations["clazz"] = clazzId
    }

    fun initEndpoint() {
        endpoint = "/v3/teachers/clazzes/{clazz}/groups"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
