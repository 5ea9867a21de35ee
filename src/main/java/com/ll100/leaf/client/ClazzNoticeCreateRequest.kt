/*
 * Builds a POST that creates a notice for one class: title and content go as form fields in the
 * body, and the expiry date goes as a query parameter.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Announcement
import com.ll100.leaf.model.SchoolClass
import okhttp3.Request
import org.joda.time.DateTime

/**
 * Creates a notice; the endpoint is set by initEndpoint.
 */
class ClazzNoticeCreateRequest: ResponseRequest<Announcement>(), RequestTarget {
	fun initEndpoint(): ClazzNoticeCreateRequest {
		this.setEndpoint("/v2/teachers/clazzes/{clazz}/notices")
		return this
	}

	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl)
			.post(buildRequestBody())
			.build()
	}

	fun setClazz(clazz: SchoolClass): ClazzNoticeCreateRequest {
		// Supplies the id for the {clazz} placeholder in the endpoint path.
		interpolations["clazz"] = clazz.id
		return this
	}

	fun setTitle(title: String) : ClazzNoticeCreateRequest {
		addFormField("title", title)
		return this
	}

	fun setExpiredAt(expiredAt: DateTime): ClazzNoticeCreateRequest {
		// Unlike title and content, the expiry goes into the query string rather than the form
		// body.
		addQueryParam("expired_at", expiredAt)
		return this
	}

	fun setContent(content: String) : ClazzNoticeCreateRequest {
		addFormField("content", content)
		return this
	}

}
