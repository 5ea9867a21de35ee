/*
 * Builds a PATCH that changes one test paper's shared flag. The paper id fills {test_paper_id},
 * and the flag goes in the query string rather than a form field, with the body from
 * buildRequestBody.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Paper
import okhttp3.Request
import okhttp3.RequestBody

class TestPaperUpdateRequest: ResponseRequest<Paper>(), RequestTarget {
	fun setEndpoint(): TestPaperUpdateRequest {
		this.setEndpoint("/v2/teachers/sh/test_papers/{test_paper_id}")
		return this
	}
	
	fun setTestPaper(testPaper: Paper): TestPaperUpdateRequest {
		interpolations["test_paper_id"] = testPaper.id
		return this
	}
	
	fun setShared(shared: Boolean): TestPaperUpdateRequest {
		addQueryParam("test_paper[shared]", shared)
		return this
	}

	override fun buildRequest(baseUrl: String): Request {
		val requestBody: RequestBody = buildRequestBody()
		return buildRequestBuilder(baseUrl)
			.patch(requestBody)
			.build()
	}
}
