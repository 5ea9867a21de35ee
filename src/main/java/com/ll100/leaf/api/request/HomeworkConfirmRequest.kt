/*
 * Confirms one teacher homework with a POST and returns HomeworkWithPapers. setHomeworkId stores
 * the value under the key "homework", which matches the {homework} segment of the path that
 * initEndpoint sets.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.HomeworkWithPapers
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

class HomeworkConfirmRequest : ResponseRequest<HomeworkWithPapers>(), RequestTarget {
    fun setHomeworkId(homeworkId: Long) {
        interpolations["homework"] = homeworkId
    }

    fun initEndpoint() {
        endpoint = "/v3/teachers/homework_infos/{homework}/confirm"
    }

    override fun buildRequest(baseUrl: String): Request {
        // This class adds no fields, so the POST body holds only what buildRequestBody produces
        // from the shared request state.
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
