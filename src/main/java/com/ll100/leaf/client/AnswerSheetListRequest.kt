/*
 * Lists the PaperAttempt answer sheets of one homework with a GET. withHomework fills the
 * {homework} placeholder in the path that prepare sets, and no body is sent.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PaperAttempt
import okhttp3.Request

class AnswerSheetListRequest() : ListResultRequest<PaperAttempt>(), RequestTarget {

  fun withHomework(homeworkId: Long): AnswerSheetListRequest {
    interpolations["homework"] = homeworkId
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
        .get()
        .build()
    return request
  }

  fun prepare(): AnswerSheetListRequest {
    setEndpoint("/v2/teachers/homeworks/{homework}/answer_sheets")
    return this
  }
}
