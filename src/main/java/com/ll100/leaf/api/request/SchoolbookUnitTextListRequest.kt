/*
 * Fetches the list of Material for one schoolbook's unit texts from the teachers' API.
 * setSchoolbook fills the {schoolbook} placeholder in the endpoint set by setPath.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.Material
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import okhttp3.Request

class SchoolbookUnitTextListRequest : ListResultRequest<Material>(), RequestTarget {

    fun setSchoolbook(schoolbook: Long) {
        interpolations["schoolbook"] = schoolbook
    }

    fun setPath() {
        setEndpoint("/v3/teachers/schoolbooks/{schoolbook}/unit_texts")
    }

    override fun buildRequest(baseUrl: String): Request {
        // No HTTP method is chosen here; a plain OkHttp builder defaults to GET.
        return buildRequestBuilder(baseUrl).build()
    }

}
