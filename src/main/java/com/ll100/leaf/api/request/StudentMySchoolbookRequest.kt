/*
 * Gets the Schoolbook picked for a grade and subject. The string grade code and the numeric
 * subject id fill the two placeholders in the endpoint set by setPath, and both must be set before
 * buildRequest issues the GET.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

class StudentMySchoolbookRequest : ResponseRequest<Schoolbook>(), RequestTarget {

    fun setGrade(grade: String) {
        interpolations["grade"] = grade
    }

    fun setSubject(subject: Long) {
        interpolations["subject"] = subject
    }

    fun setPath() {
        setEndpoint("/v3/students/grades/{grade}/subjects/{subject}/my_schoolbook")
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

}
