/*
 * Builds a GET that lists the teacherships of one class, whose id fills the {clazz} placeholder
 * through setClazz; each setter returns the request so calls can be chained.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.SchoolClass
import com.ll100.leaf.model.Teachership
import okhttp3.Request

class ClazzTeachershipsRequest: ListResultRequest<Teachership>(), RequestTarget {
	fun setEndpoint(): ClazzTeachershipsRequest {
		this.setEndpoint("/v2/clazzes/{clazz}/teacherships")
		return this
	}
	
	fun setClazz(clazz: SchoolClass): ClazzTeachershipsRequest {
		interpolations["clazz"] = clazz.id
		return this
	}

	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl)
			.get()
			.build()
	}
}
