/*
 * Builds a GET for the cities of one province; withProvince puts the province's id into
 * "{province}", and withEndpoint must run before buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.CodedName
import com.ll100.leaf.model.District
import okhttp3.Request

class ProvinceCities : ListResultRequest<District>(), RequestTarget {
    fun withProvince(province: CodedName): ProvinceCities {
        this.interpolations["province"] = province.id
        return this
    }

    fun withEndpoint(): ProvinceCities {
        this.endpoint = "/v2/provinces/{province}/cities"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        val builder = buildRequestBuilder(baseUrl)
        return builder.get().build()
    }

}
