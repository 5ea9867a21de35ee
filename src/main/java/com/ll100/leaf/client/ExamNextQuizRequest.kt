/*
 * Asks the server for the next quiz of an exam and parses the reply as an Exercise; setExam must
 * fill the {exam} placeholder in the template that initEndpoint sets.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exercise
import okhttp3.Request

class ExamNextQuizRequest : ResponseRequest<Exercise>(), RequestTarget {

    fun setExam(exam: Exercise): ExamNextQuizRequest {
        interpolations["exam"] = exam.id
        return this
    }

    fun initEndpoint(): ExamNextQuizRequest {
        setEndpoint("/v2/students/exams/{exam}/next_quiz")
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .post(buildRequestBody()).build()
    }
}
