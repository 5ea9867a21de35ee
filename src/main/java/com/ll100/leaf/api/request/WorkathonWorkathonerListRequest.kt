/*
 * Gets the list of WorkathonStudent for one workathon. setWorkathon fills the {workathon}
 * placeholder in the endpoint set by setPath, and buildRequest issues a GET.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.WorkathonStudent
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import okhttp3.Request

class WorkathonWorkathonerListRequest : ListResultRequest<WorkathonStudent>(), RequestTarget {

    fun setWorkathon(workathon: Long) {
        interpolations["workathon"] = workathon
    }

    fun setPath() {
        setEndpoint("/v3/teachers/workathons/{workathon}/workathoners")
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

}
