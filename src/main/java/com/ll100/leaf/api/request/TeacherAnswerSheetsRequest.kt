/*
 * Lists the answer sheets of one teacher homework as PaperSummary items with a GET. The homework
 * id fills the {homework} path segment.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.PaperSummary
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import okhttp3.Request

class TeacherAnswerSheetsRequest : ListResultRequest<PaperSummary>(), RequestTarget {

    fun setHomeworkId(homeworkId: Long) {
        interpolations["homework"] = homeworkId
    }

    fun initEndpoint() {
        endpoint = "/v3/teachers/homeworks/{homework}/answer_sheets"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
