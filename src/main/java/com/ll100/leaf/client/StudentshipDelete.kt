/*
 * Removes one studentship from a class with a DELETE request. {clazz_id} and {studentship_id} are
 * filled from the ids of the class and studentship models.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SchoolClass
import com.ll100.leaf.model.Studentship
import okhttp3.Request
import okhttp3.Response

class StudentshipDelete: ResponseRequest<String>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).delete().build()
    }

    /**
     * The reply is returned as raw text rather than decoded into a model, matching the String
     * result type of this request.
     */
    override fun parseBody(response: Response): String {
        return readBody(response)
    }

    fun setClazz(clazz: SchoolClass): StudentshipDelete {
      interpolations["clazz_id"] = clazz.id
      return this
    }

    fun setStudentship(studentship: Studentship): StudentshipDelete {
      interpolations["studentship_id"] = studentship.id
      return this
    }

    fun initEndpoint(): StudentshipDelete {
      setEndpoint("/v2/teachers/clazzes/{clazz_id}/studentships/{studentship_id}")
      return this
    }

}
