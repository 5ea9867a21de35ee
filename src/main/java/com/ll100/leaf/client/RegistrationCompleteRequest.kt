/*
 * Completes phone registration with a PATCH to /v2/registration. The chainable setters add the SMS
 * answer, phone, username, password and its confirmation as form fields. parseBody returns the raw
 * response body as a String instead of a parsed model.
 */
package com.ll100.leaf.client

import okhttp3.Request
import okhttp3.Response

class RegistrationCompleteRequest : ResponseRequest<String>(), Endpoint {

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
        .patch(buildRequestBody())
        .build()
    return request
  }

  fun withSmsConfirmationAnswer(smsConfirmationAnswer: String): RegistrationCompleteRequest {
    addFormField("sms_confirmation_answer", smsConfirmationAnswer)
    return this
  }

  fun withUnconfirmedPhone(unconfirmedPhone: String): RegistrationCompleteRequest {
    addFormField("unconfirmed_phone", unconfirmedPhone)
    return this
  }

  fun withUsername(username: String): RegistrationCompleteRequest {
    addFormField("username", username)
    return this
  }

  fun setPassword(password: String): RegistrationCompleteRequest {
    addFormField("password", password)
    return this
  }

  fun withPasswordConfirmation(passwordConfirmation: String): RegistrationCompleteRequest {
    addFormField("password_confirmation", passwordConfirmation)
    return this
  }

  /**
   * The text from readBody is returned as it is, with no JSON mapping.
   */
  override fun parseBody(response: Response): String {
    return readBody(response)
  }

  fun prepare(): RegistrationCompleteRequest {
    setEndpoint("/v2/registration")
    return this
  }
}
