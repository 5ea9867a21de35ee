/*
 * Fetches the studentships of one class with a GET. setClazz fills {clazz} with the class id and
 * initEndpoint sets the path, and each returns the same instance so the calls chain.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SchoolClass
import com.ll100.leaf.model.Studentship
import okhttp3.Request

class ClazzStudentships: ListResultRequest<Studentship>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

    fun setClazz(clazz: SchoolClass): ClazzStudentships {
      interpolations["clazz"] = clazz.id
      return this
    }

    fun initEndpoint(): ClazzStudentships {
      setEndpoint("/v2/clazzes/{clazz}/studentships")
      return this
    }

}
