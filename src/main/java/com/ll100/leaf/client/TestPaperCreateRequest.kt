/*
 * Builds a POST that creates a test paper. Every field is added as a query parameter, nested under
 * test_paper[...] except schoolbook_id, and the body comes from buildRequestBody.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AuthorizedOrganization
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.Textbook
import okhttp3.Request
import okhttp3.RequestBody

class TestPaperCreateRequest: ResponseRequest<Paper>(), RequestTarget {
	fun setEndpoint(): TestPaperCreateRequest {
		this.setEndpoint("/v2/teachers/sh/test_papers")
		return this
	}
	
	fun setErrorbagUnitId(errorbagUnitId: Long?): TestPaperCreateRequest {
		// A null id adds no parameter, and setSchool does the same for a null school.
		errorbagUnitId?.let { addQueryParam("test_paper[errorbag_unit_id]", errorbagUnitId) }
		return this
	}
	
	fun setQuestionIds(questionIds: List<Long>): TestPaperCreateRequest {
		// Adds one parameter per id under the same key, so ids 3 and 7 produce
		// test_paper[question_ids][]=3 and test_paper[question_ids][]=7; an empty list adds none.
		questionIds.forEach { addQueryParam("test_paper[question_ids][]", it) }
		return this
	}
	
	fun setShared(shared: Boolean): TestPaperCreateRequest {
		addQueryParam("test_paper[shared]", shared)
		return this
	}
	
	fun setSchool(school: AuthorizedOrganization?): TestPaperCreateRequest {
		school?.let { addQueryParam("test_paper[school_id]", school.id) }
		return this
	}
	
	fun setSchoolbook(schoolbook: Textbook): TestPaperCreateRequest {
		addQueryParam("schoolbook_id", schoolbook.id)
		return this
	}
	
	fun setName(name: String) : TestPaperCreateRequest {
		addQueryParam("test_paper[name]", name)
		return this
	}

	override fun buildRequest(baseUrl: String): Request {
		val requestBody: RequestBody = buildRequestBody()
		return buildRequestBuilder(baseUrl)
			.post(requestBody)
			.build()
	}
}
