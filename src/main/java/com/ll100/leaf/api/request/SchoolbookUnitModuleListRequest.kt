/*
 * Fetches the list of Series for one schoolbook's unit modules from the teachers' API.
 * setSchoolbook fills the {schoolbook} placeholder in the endpoint set by setPath.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.Series
import com.ll100.leaf.client.ListResultRequest
import com.ll100.leaf.client.RequestTarget
import okhttp3.Request

class SchoolbookUnitModuleListRequest : ListResultRequest<Series>(), RequestTarget {

    fun setSchoolbook(schoolbook: Long) {
        interpolations["schoolbook"] = schoolbook
    }

    fun setPath() {
        setEndpoint("/v3/teachers/schoolbooks/{schoolbook}/unit_modules")
    }

    override fun buildRequest(baseUrl: String): Request {
        // No HTTP method is chosen here; a plain OkHttp builder defaults to GET.
        return buildRequestBuilder(baseUrl).build()
    }

}
