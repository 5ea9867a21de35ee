/*
 * Builds a DELETE for one group of a teacher class and sends the body built by the base class.
 * Both path placeholders must be filled: {clazz} from setClazzId and {group} from the given
 * Classroom's id.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.Classroom
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

class ClazzGroupDeleteRequest : ResponseRequest<Classroom>(), RequestTarget {

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .delete(buildRequestBody())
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
}
