/*
 * Builds a PATCH to /v2/account/upgrade that returns an AuthSession: prepare sets the endpoint,
 * setSmsConfirmationAnswer adds the SMS answer as a form field, and buildRequest encodes the
 * collected fields as the body.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AuthSession
import okhttp3.Request

class AccountUpgradeRequest : ResponseRequest<AuthSession>(), RequestTarget {

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
      .patch(buildRequestBody())
      .build()
    return request
  }

  fun setSmsConfirmationAnswer(smsConfirmationAnswer: String): AccountUpgradeRequest {
    addFormField("sms_confirmation_answer", smsConfirmationAnswer)
    return this
  }

  fun prepare(): AccountUpgradeRequest {
    setEndpoint("/v2/account/upgrade")
    return this
  }
}
