/*
 * Starts password recovery with a POST to /v2/forget_passwords that carries the unconfirmed phone
 * as a form field and returns a UserVerification.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.UserVerification
import okhttp3.Request

class ForgetPasswordRequest : ResponseRequest<UserVerification>(), Endpoint {

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
        .post(buildRequestBody())
        .build()
    return request
  }

  /**
   * Returns nothing, so unlike the other setters it cannot be chained.
   */
  fun setUnconfirmedPhone(unconfirmedPhone: String) {
    addFormField("unconfirmed_phone", unconfirmedPhone)
  }

  fun prepare(): ForgetPasswordRequest {
    setEndpoint("/v2/forget_passwords")
    return this
  }
}
