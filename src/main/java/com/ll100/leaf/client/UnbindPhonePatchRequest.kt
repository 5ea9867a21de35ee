/*
 * Confirms unbinding of the account's phone with a PATCH to /v2/account/unbind_phone that carries
 * the SMS answer as a form field and returns a PhoneVerification. UnbindPhoneRequest POSTs to this
 * same path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PhoneVerification
import okhttp3.Request

class UnbindPhonePatchRequest : ResponseRequest<PhoneVerification>(), RequestTarget {


  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .patch(buildRequestBody())
      .build()
    return request
  }

  fun setSmsConfirmationAnswer(smsConfirmationAnswer: String): UnbindPhonePatchRequest {
    addFormField("sms_confirmation_answer", smsConfirmationAnswer)
    return this
  }

  fun prepare(): UnbindPhonePatchRequest {
    setEndpoint("/v2/account/unbind_phone")
    return this
  }
}
