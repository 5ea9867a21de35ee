/*
 * Asks the server to reset one student's password within a class, using a POST, and decodes the
 * answer as Credentials2. setClazz and setStudent fill the two placeholders of the teachers path
 * from the class and member ids. initEndpoint sets that path, and each call returns the same
 * instance.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Credentials2
import com.ll100.leaf.model.MemberStatus
import com.ll100.leaf.model.SchoolClass
import okhttp3.Request

class StudentPasswordReset: ResponseRequest<Credentials2>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }

    fun setClazz(clazz: SchoolClass): StudentPasswordReset {
      interpolations["clazz"] = clazz.id
      return this
    }

    fun setStudent(student: MemberStatus): StudentPasswordReset {
      interpolations["student"] = student.id
      return this
    }

    fun initEndpoint(): StudentPasswordReset {
      setEndpoint("/v2/teachers/clazzes/{clazz}/students/{student}/reset_password")
      return this
    }

}
