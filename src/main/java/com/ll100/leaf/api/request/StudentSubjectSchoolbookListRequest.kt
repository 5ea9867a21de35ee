/*
 * Gets the list of Schoolbook for a subject from the students' API, narrowed by optional query
 * parameters for grade code, schooling and semester. prepare sets the endpoint, and setSubject
 * fills its {subject} placeholder; both are needed before buildRequest.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import okhttp3.Request

class StudentSubjectSchoolbookListRequest : ListResultRequest<Schoolbook>(), RequestTarget {

    fun setGradeCode(gradeCode: String) {
        addQueryParam("grade_code", gradeCode)
    }

    fun setSubject(subject: Long) {
        interpolations["subject"] = subject
    }

    fun prepare() {
        setEndpoint("/v3/students/subjects/{subject}/schoolbooks")
    }

    fun setSchooling(schooling: Boolean) {
        // The bracketed key nests schooling under edition in the query string.
        addQueryParam("edition[schooling]", schooling)
    }

    fun setSemester(semester: String) {
        addQueryParam("semester", semester)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

}
