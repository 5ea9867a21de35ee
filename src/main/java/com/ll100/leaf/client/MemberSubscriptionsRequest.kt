/*
 * Fetches the member's subscription orders as a list with a GET, and can optionally leave out the
 * pending ones.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.MemberOrder
import okhttp3.Request

class MemberSubscriptionsRequest : ListResultRequest<MemberOrder>(), RequestTarget {

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .get()
            .build()
    }

    fun initEndpoint(): MemberSubscriptionsRequest {
        setEndpoint("/v2/members/subscriptions")
        return this
    }

    fun excludePending(): MemberSubscriptionsRequest {
        // The [] suffix marks an array parameter, so more without_status[] values could sit
        // alongside this one.
        addQueryParam("without_status[]", "pending")
        return this
    }

}
