/*
 * Lists the knowledges of one textbook; setSchoolbook fills the {schoolbook_id} placeholder with
 * the Textbook id.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Knowledge
import com.ll100.leaf.model.Textbook
import okhttp3.Request

class SchoolbookKnowledgesRequest: ListResultRequest<Knowledge>(), RequestTarget {
	fun setEndpoint(): SchoolbookKnowledgesRequest {
		this.setEndpoint("/v2/schoolbooks/{schoolbook_id}/knowledges")
		return this
	}
	
	fun setSchoolbook(schoolbook: Textbook): SchoolbookKnowledgesRequest {
		interpolations["schoolbook_id"] = schoolbook.id
		return this
	}

	/**
	 * No method is set, so OkHttp's default of GET applies unless buildRequestBuilder sets one.
	 */
	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl)
			.build()
	}
}
