/*
 * Submits a teacher's answer sheet for one test paper as a POST that returns a PaperAttempt.
 * withTestPaper fills the {test_paper} placeholder of the path that prepare sets, and the other
 * methods add fields that buildRequest encodes into the body.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.UserInput
import okhttp3.Request

class AnswerSheetSubmitRequest : ResponseRequest<PaperAttempt>(), RequestTarget {

  fun withTestPaper(courseware: Courseware2): AnswerSheetSubmitRequest {
    interpolations["test_paper"] = courseware.id
    return this
  }

  fun prepare(): AnswerSheetSubmitRequest {
    setEndpoint("/v2/teachers/test_papers/{test_paper}/answer_sheet")
    return this
  }

  /**
   * A null textbook adds no schoolbook_id field; otherwise its id is sent.
   */
  fun withSchoolbookId(schoolbookId: Textbook?): AnswerSheetSubmitRequest {
    schoolbookId?.let { addFormField("schoolbook_id", it.id) }
    return this
  }

  fun withSpentTime(spentTime: Long): AnswerSheetSubmitRequest {
    addFormField("spent_time", spentTime)
    return this
  }

  fun addAnswerInputs(answerInputs: List<UserInput>) {
    for (answerInput in answerInputs) {
      // Field names are built per input, so questionInputId 42 gives i_42[answer_text]. The match
      // rate is sent only when the input has an audio URL.
      addFormField("i_" + answerInput.questionInputId + "[answer_text]", answerInput.answerText)
      if (answerInput.answerAudioUrl != null) {
        addQueryParam("i_" + answerInput.questionInputId + "[answer_match_rate]", answerInput.answerMatchRate?.toDouble())
      }
    }
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
        .post(buildRequestBody())
        .build()
    return request
  }
}
