/*
 * Builds a GET for teacher suite boxes, filtered by suite ids.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SuiteInterpretation
import okhttp3.Request

class TeacherSuiteBoxes : ListResultRequest<SuiteInterpretation>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        val builder = buildRequestBuilder(baseUrl)
        // Without get(), Request.Builder keeps its default method, GET.
        return builder.build()
    }

    fun withEndpoint(): TeacherSuiteBoxes {
        this.endpoint = "/v2/teachers/suite_boxes"
        return this
    }

    fun addSuiteIds(suiteIds: List<Long>): TeacherSuiteBoxes {
        // Adds one "suite_id[]" pair per id; an empty list adds none.
        for (suiteId in suiteIds) {
            this.addQueryParam("suite_id[]", suiteId)
        }
        return this
    }

}
