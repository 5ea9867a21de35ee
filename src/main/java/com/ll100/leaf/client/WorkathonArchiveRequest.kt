/*
 * Builds a PATCH that archives a workathon and returns the raw response body as a String.
 */
package com.ll100.leaf.client

import okhttp3.Request
import okhttp3.Response

class WorkathonArchiveRequest: ResponseRequest<String>(), RequestTarget {
	fun setEndpoint(): WorkathonArchiveRequest {
		this.setEndpoint("/v2/teachers/{clazz}/workathons/{workathon}/archive")
		return this
	}
	
	/**
	 * Takes the workathon id first and the class id second, the reverse of the method's name, so
	 * check the argument order at call sites.
	 */
	fun setClazzAndWorkathon(workathonId: Long, classId: Long): WorkathonArchiveRequest {
		this.interpolations["clazz"] = classId
		this.interpolations["workathon"] = workathonId
		return this
	}

	override fun parseBody(response: Response): String {
		return readBody(response)
	}

	override fun buildRequest(baseUrl: String): Request {
		val requestBody = buildRequestBody()
		return buildRequestBuilder(baseUrl)
			.patch(requestBody)
			.build()
	}
}
