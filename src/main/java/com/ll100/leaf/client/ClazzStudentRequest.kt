/*
 * Adds a student by name to one school class with a POST that returns a MemberStatus. withClazz
 * fills the {clazz} placeholder from the class id, setStudentName adds the student_name form
 * field, and prepare sets the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.MemberStatus
import com.ll100.leaf.model.SchoolClass
import okhttp3.Request

class ClazzStudentRequest(): ResponseRequest<MemberStatus>(), RequestTarget {


  fun withClazz(clazz: SchoolClass): ClazzStudentRequest {
    interpolations["clazz"] = clazz.id
    return this
  }

  fun setStudentName(userName: String) : ClazzStudentRequest{
    addFormField("student_name", userName)
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .post(buildRequestBody())
      .build()
    return request
  }

  fun prepare(): ClazzStudentRequest {
    setEndpoint("/v2/teachers/clazzes/{clazz}/students")
    return this
  }
}
