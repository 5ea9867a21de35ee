/*
 * Builds a GET for the interpretation of one test paper, putting the paper's id into
 * "{test_paper}"; withTestPaper and withEndpoint both need to run before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.Paper
import okhttp3.Request

class TestPaperInterpretation : ResponseRequest<Interpretation>(), RequestTarget {
    fun withTestPaper(testPaper: Paper): TestPaperInterpretation {
        this.interpolations["test_paper"] = testPaper.id
        return this
    }

    fun withEndpoint(): TestPaperInterpretation {
        this.endpoint = "/v2/teachers/test_papers/{test_paper}/interpretation"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        val builder = buildRequestBuilder(baseUrl)
        return builder.get().build()
    }

}
