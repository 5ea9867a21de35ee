/*
 * Builds a POST on an answer sheet's strengthen_exams path, with the sheet id filled into the
 * {answer_sheet_id} placeholder, and parses the reply as an Exercise.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exercise
import okhttp3.Request

class StrengthenExamsRequest : ResponseRequest<Exercise>(), RequestTarget {

    fun withAnswerSheetId(answer_sheet_id: Long): StrengthenExamsRequest {
        this.interpolations["answer_sheet_id"] = answer_sheet_id
        return this
    }

    fun initEndpoint(): StrengthenExamsRequest {
        this.setEndpoint("/v2/students/answer_sheets/{answer_sheet_id}/strengthen_exams")
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return this.buildRequestBuilder(baseUrl).post(this.buildRequestBody()).build()
    }
}
