/*
 * Starts registration by POSTing the unconfirmed phone as a form field and returns a
 * PhoneVerification2.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PhoneVerification2
import okhttp3.Request

class RegistrationRequest : ResponseRequest<PhoneVerification2>(), Endpoint {


  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .post(buildRequestBody())
      .build()
    return request
  }

  fun setUnconfirmedPhone(phone: String): RegistrationRequest {
    addFormField("unconfirmed_phone", phone)
    return this
  }

  fun prepare(): RegistrationRequest {
    // The skip_deliver=1 query is part of the endpoint string itself and is not added through
    // addQueryParam.
    setEndpoint("/v2/registration?skip_deliver=1")
    return this
  }
}
