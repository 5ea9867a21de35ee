/*
 * Builds a GET for one class's notices; setEndpoint sets the path and setClazz gives its {clazz}
 * placeholder a value, both chainable before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Announcement
import com.ll100.leaf.model.SchoolClass
import okhttp3.Request

/**
 * Lists notices for one class; filterAvailable narrows the list to available ones.
 */
class ClazzNoticesGetRequest: ListResultRequest<Announcement>(), RequestTarget {
	/**
	 * This no-argument overload passes the fixed path to the inherited setEndpoint(String).
	 */
	fun setEndpoint(): ClazzNoticesGetRequest {
		this.setEndpoint("/v2/clazzes/{clazz}/notices")
		return this
	}
	
	fun filterAvailable(): ClazzNoticesGetRequest {
		addQueryParam("filter", "available")
		return this
	}
	
	fun setClazz(clazz: SchoolClass): ClazzNoticesGetRequest {
		interpolations["clazz"] = clazz.id
		return this
	}

	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl)
			.get()
			.build()
	}
}
