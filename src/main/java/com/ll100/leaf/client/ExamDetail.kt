/*
 * Fetches one exam as an Exercise with a GET to /v2/students/exams/{exam}. setExam fills the
 * placeholder with the exam's id, and prepare sets the path the way initEndpoint does in the other
 * requests.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exercise
import okhttp3.Request

class ExamDetail: ResponseRequest<Exercise>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

    fun setExam(exam: Exercise): ExamDetail {
      interpolations["exam"] = exam.id
      return this
    }

    fun prepare(): ExamDetail {
      setEndpoint("/v2/students/exams/{exam}")
      return this
    }

}
