/*
 * Starts an answer sheet for one student homework with a POST and returns its PaperSummary.
 * setHomeworkId fills the "homework" value that matches the {homework} segment of the path.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.PaperSummary
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

class StartAnswerSheetRequest : ResponseRequest<PaperSummary>(), RequestTarget {

    fun setHomeworkId(homeworkId: Long) {
        interpolations["homework"] = homeworkId
    }

    fun initEndpoint() {
        endpoint = "/v3/students/homeworks/{homework}/answer_sheets/start"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
