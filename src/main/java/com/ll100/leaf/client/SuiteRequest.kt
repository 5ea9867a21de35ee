/*
 * Fetches one Suite with a GET. withSuiteId fills the {suite} placeholder in the /v2/suites path
 * that prepare sets, and no body is sent.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Suite
import okhttp3.Request

class SuiteRequest(): ResponseRequest<Suite>(), RequestTarget {


  fun withSuiteId(suiteId: Long): SuiteRequest {
    interpolations["suite"] = suiteId
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .get()
      .build()
    return request
  }

  fun prepare(): SuiteRequest {
    setEndpoint("/v2/suites/{suite}")
    return this
  }
}
