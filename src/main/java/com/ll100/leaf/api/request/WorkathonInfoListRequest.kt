/*
 * Gets a page of WorkathonStatsRow for the teachers' workathon infos. The page is shaped by a
 * limit, a before_row_id cursor and an optional filter, all sent as query parameters of a GET to
 * the endpoint set by setPath.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.WorkathonStatsRow
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import okhttp3.Request

class WorkathonInfoListRequest : ListResultRequest<WorkathonStatsRow>(), RequestTarget {

    fun setFilter(filter: String?) {
        addQueryParam("filter", filter)
    }

    fun setBeforeRowId(beforeRowId: String?) {
        // The cursor parameter is sent only when a row id is given, so a null value leaves
        // before_row_id out of the query.
        if (beforeRowId != null) {
            addQueryParam("before_row_id", beforeRowId)
        }
    }

    fun setLimit(limit: Int?) {
        addQueryParam("limit", limit.toString())
    }

    fun setPath() {
        setEndpoint("/v3/teachers/workathon_infos")
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

}
