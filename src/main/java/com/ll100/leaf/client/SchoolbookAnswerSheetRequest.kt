/*
 * Builds a GET for one answer sheet under a student's schoolbook and parses the reply as a
 * PaperAttempt.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PaperAttempt
import okhttp3.Request

class SchoolbookAnswerSheetRequest : ResponseRequest<PaperAttempt>(), RequestTarget {

    fun withAnswerSheet(answerSheet: PaperAttempt): SchoolbookAnswerSheetRequest {
        // The camelCase keys answerSheet and schoolbook match this endpoint's placeholders; the
        // sheet comes from a model's id and the schoolbook from a raw id.
        this.interpolations["answerSheet"] = answerSheet.id
        return this
    }

    fun initEndpoint(): SchoolbookAnswerSheetRequest {
        this.setEndpoint("/v2/students/schoolbooks/{schoolbook}/answer_sheets/{answerSheet}")
        return this
    }

    fun withSchoolbook(schoolbook: Long): SchoolbookAnswerSheetRequest {
        this.interpolations["schoolbook"] = schoolbook
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return this.buildRequestBuilder(baseUrl).get().build()
    }
}
