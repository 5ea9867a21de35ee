/*
 * Gets the list of CourseSubject for one grade from the students' API. The grade is a string code
 * that fills the {grade} placeholder, so setGrade and setPath must both run before buildRequest.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.CourseSubject
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import okhttp3.Request

class StudentGradeSubjectListRequest : ListResultRequest<CourseSubject>(), RequestTarget {

    fun setGrade(gradeCode: String) {
        interpolations["grade"] = gradeCode
    }

    fun setPath() {
        setEndpoint("/v3/students/grades/{grade}/subjects")
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

}
