/*
 * Builds a GET listing student workathon paper rows. Every setter returns the request itself so
 * calls can chain, for example initEndpoint().setSubjectId(id).setLimit(20). Rows are narrowed by
 * subject, filter, a before-row id and a limit.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.WorkathonPapersRow
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import okhttp3.Request

class WorkathonerInfoRequest : ListResultRequest<WorkathonPapersRow>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .get()
            .build()
    }

    fun initEndpoint() :WorkathonerInfoRequest {
        setEndpoint("/v3/students/workathoner_infos")
        return this
    }

    /**
     * A null subject adds no parameter. A non-null one is sent under the nested
     * workathon[subject_id] key.
     */
    fun setSubjectId(subjectId: Long?) :WorkathonerInfoRequest {
        subjectId?.let {
            addQueryParam("workathon[subject_id]", subjectId)
        }
        return this
    }

    /**
     * Unlike the subject and before-row setters, a null filter is still handed to addQueryParam.
     */
    fun setFilter(filter: String?) :WorkathonerInfoRequest {
        addQueryParam("filter", filter)
        return this
    }

    /**
     * A null row id adds no parameter. Otherwise the id is sent as before_row_id.
     */
    fun setBeforeRowId(beforeRowId: String?) :WorkathonerInfoRequest {
        beforeRowId?.let {
            addQueryParam("before_row_id", beforeRowId)
        }
        return this
    }

    fun setLimit(limit: Int?) :WorkathonerInfoRequest {
        addQueryParam("limit", limit.toString())
        return this
    }
}
