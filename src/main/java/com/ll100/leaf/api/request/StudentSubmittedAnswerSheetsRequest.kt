/*
 * Fetches the student's submitted answer sheet for one homework with a GET and returns it as a
 * PaperSummary. The homework id fills the {homework} path segment.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.PaperSummary
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

class StudentSubmittedAnswerSheetsRequest : ResponseRequest<PaperSummary>(), RequestTarget {

    fun setHomeworkId(homeworkId: Long) {
        interpolations["homework"] = homeworkId
    }

    fun initEndpoint() {
        endpoint = "/v3/students/homeworks/{homework}/answer_sheets/submitted"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
