/*
 * Builds a GET for the teacherships list at a fixed path; prepare sets that path and, unlike the
 * other requests' setters, returns nothing to chain.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Teachership
import okhttp3.Request

class TeachershipsRequest: ListResultRequest<Teachership>(), RequestTarget {
	fun prepare() {
		this.setEndpoint("/v2/teachers/teacherships")
	}

	override fun buildRequest(baseUrl: String): Request {
		val urlBuilder: Request.Builder = buildRequestBuilder(baseUrl)
			.get()
		return urlBuilder
			.build()
	}
}
