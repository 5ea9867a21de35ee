/*
 * Builds a GET listing the subscriptions of one teachership. After initEndpoint, setTeachershipId
 * must fill the {teachership} placeholder, which sits in the path rather than the query.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.Subscription
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import okhttp3.Request

class TeachershipSubscriptionsRequest : ListResultRequest<Subscription>(), RequestTarget{


    override fun buildRequest(baseUrl: String): Request {
       return buildRequestBuilder(baseUrl)
           .get()
           .build()
    }

    fun initEndpoint() {
        setEndpoint("/v3/teachers/teacherships/{teachership}/subscriptions")
    }

    fun setTeachershipId(id: Long) {
        interpolations["teachership"] = id
    }
}
