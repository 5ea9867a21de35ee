/*
 * POSTs to /v2/account/unbind_phone and returns a PhoneVerification. The body is a new empty
 * FormBody, so fields added through addFormField are not sent.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PhoneVerification
import okhttp3.FormBody
import okhttp3.Request

class UnbindPhoneRequest(): ResponseRequest<PhoneVerification>(), RequestTarget {

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
        .post(FormBody.Builder().build())
        .build()
    return request
  }

  fun prepare(): UnbindPhoneRequest {
    setEndpoint("/v2/account/unbind_phone")
    return this
  }
}
