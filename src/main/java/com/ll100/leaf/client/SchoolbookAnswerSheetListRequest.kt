/*
 * Lists a student's PaperAttempt answer sheets for one schoolbook with a GET. withSchoolbook fills
 * the {schoolbook} path placeholder, and the test paper id, textbook id and latest flag are
 * optional query parameters that narrow the listing.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.Paper
import okhttp3.Request

class SchoolbookAnswerSheetListRequest : ListResultRequest<PaperAttempt>(), RequestTarget {

  /**
   * Only the paper's id is used, as the test_paper[id] query parameter.
   */
  fun withTestPaperId(testPaper: Paper): SchoolbookAnswerSheetListRequest {
    addQueryParam("test_paper[id]", testPaper.id)
    return this
  }

  fun withSchoolbook(schoolbookId: Long): SchoolbookAnswerSheetListRequest {
    interpolations["schoolbook"] = schoolbookId
    return this
  }

  fun withTextbookId(textbookId: Long): SchoolbookAnswerSheetListRequest {
    addQueryParam("test_paper[textbook_id]", textbookId)
    return this
  }
  fun withLatest(latest: Boolean): SchoolbookAnswerSheetListRequest {
    addQueryParam("latest", latest)
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
        .get()
        .build()
    return request
  }

  fun prepare(): SchoolbookAnswerSheetListRequest {
    setEndpoint("/v2/students/schoolbooks/{schoolbook}/answer_sheets")
    return this
  }
}
