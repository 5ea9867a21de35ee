/*
 * Fetches the answer sheet of one homework paper with a GET that returns a PaperAttempt.
 * withHomeworkPaper fills the {homework_paper} placeholder in the path that prepare sets, and no
 * request body is sent.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PaperAttempt
import okhttp3.Request

class HomeworkPaperAnswerSheetRequest(): ResponseRequest<PaperAttempt>(), RequestTarget {

  fun withHomeworkPaper(homeworkPaperId: Long): HomeworkPaperAnswerSheetRequest {
    interpolations["homework_paper"] = homeworkPaperId
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
        .get()
        .build()
    return request
  }


  fun prepare(): HomeworkPaperAnswerSheetRequest {
    setEndpoint("/v2/teachers/homework_papers/{homework_paper}/answer_sheet")
    return this
  }
}
