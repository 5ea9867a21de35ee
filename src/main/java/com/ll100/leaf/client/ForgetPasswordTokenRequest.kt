/*
 * Answers the SMS challenge of a password recovery with a PATCH that returns a UserVerification.
 * withToken puts the token of an earlier UserVerification into the {token} path placeholder, and
 * the SMS answer is sent as a form field.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.UserVerification
import okhttp3.Request

class ForgetPasswordTokenRequest : ResponseRequest<UserVerification>(), Endpoint {

  fun withToken(forgetPassword: UserVerification): ForgetPasswordTokenRequest {
    interpolations["token"] = forgetPassword.token
    return this
  }

  fun setSmsConfirmationAnswer(smsConfirmationAnswer: String): ForgetPasswordTokenRequest {
    addFormField("sms_confirmation_answer", smsConfirmationAnswer)
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
        .patch(buildRequestBody())
        .build()
    return request
  }

  fun prepare(): ForgetPasswordTokenRequest {
    setEndpoint("/v2/forget_passwords/{token}")
    return this
  }
}
