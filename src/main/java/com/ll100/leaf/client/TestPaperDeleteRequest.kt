/*
 * Builds a DELETE for one test paper, whose id fills the {test_paper_id} placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Paper
import okhttp3.Request
import okhttp3.Response

class TestPaperDeleteRequest: ResponseRequest<String>(), RequestTarget {
	fun setEndpoint(): TestPaperDeleteRequest {
		this.setEndpoint("/v2/teachers/sh/test_papers/{test_paper_id}")
		return this
	}
	
	fun setTestPaper(testPaper: Paper): TestPaperDeleteRequest {
		interpolations["test_paper_id"] = testPaper.id
		return this
	}

	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl)
			.delete()
			.build()
	}

	/**
	 * Returns the response body as plain text, matching the String result type.
	 */
	override fun parseBody(response: Response): String {
		return readBody(response)
	}
}
