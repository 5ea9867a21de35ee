/*
 * Builds a GET that lists test papers, narrowed by optional subject, grade and filter query
 * parameters; the grade goes under schoolbook[grade_id].
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.Subject
import okhttp3.Request

class TestPaperListRequest: ListResultRequest<Paper>(), RequestTarget {
	fun initEndpoint(): TestPaperListRequest {
		this.setEndpoint("/v2/teachers/sh/test_papers")
		return this
	}
	
	fun setSubject(subject: Subject): TestPaperListRequest {
		addQueryParam("subject_id", subject.id)
		return this
	}
	
	fun setGrade(grade: Grade): TestPaperListRequest {
		addQueryParam("schoolbook[grade_id]", grade.id)
		return this
	}
	
	/**
	 * The type string is sent under the filter key.
	 */
	fun setType(type: String): TestPaperListRequest {
		addQueryParam("filter", type)
		return this
	}
	
	fun setBeforeRowId(beforeRowId: String?): TestPaperListRequest {
		// Only a non-null row id is sent as before_row_id; null leaves the parameter out.
		beforeRowId?.let { addQueryParam("before_row_id", it) }
		return this
	}

	override fun buildRequest(baseUrl: String): Request {
		val urlBuilder: Request.Builder = buildRequestBuilder(baseUrl)
		return urlBuilder.get()
			.build()
	}
}
