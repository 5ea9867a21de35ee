/*
 * Lists the subjects of one grade with a GET. setGrade puts the grade code into {grade}; the code
 * is a string, not a numeric id. prepare sets the students grades path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Subject
import okhttp3.Request

class SubjectsByGrade: ListResultRequest<Subject>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

    fun setGrade(gradeCode: String): SubjectsByGrade {
      interpolations["grade"] = gradeCode
      return this
    }


    fun prepare(): SubjectsByGrade {
      setEndpoint("/v2/students/grades/{grade}/subjects")
      return this
    }

}
