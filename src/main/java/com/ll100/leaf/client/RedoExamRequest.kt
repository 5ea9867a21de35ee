/*
 * Asks for a redo of an answered exam with a POST that returns an Exercise. withAnswerSheetId
 * fills the {answer_sheet_id} placeholder of the student endpoint that prepare sets.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exercise
import okhttp3.Request

class RedoExamRequest : ResponseRequest<Exercise>(), RequestTarget {

  fun withAnswerSheetId(answerSheetId: Long): RedoExamRequest {
    interpolations["answer_sheet_id"] = answerSheetId
    return this
  }

  fun prepare(): RedoExamRequest {
    setEndpoint("/v2/students/answer_sheets/{answer_sheet_id}/redo_exams")
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
        .post(buildRequestBody())
        .build()
    return request
  }
}
