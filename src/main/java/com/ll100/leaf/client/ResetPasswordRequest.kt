/*
 * Sets a new password with a PATCH to /v2/reset_passwords/{token}. The token comes from an
 * ExamToken, and the password and its confirmation are sent as form fields.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ExamToken
import okhttp3.Request
import okhttp3.Response

class ResetPasswordRequest : ResponseRequest<String>(), Endpoint {

  fun withToken(resetPassword: ExamToken): ResetPasswordRequest {
    interpolations["token"] = resetPassword.token
    return this
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
        .patch(buildRequestBody())
        .build()
    return request
  }

  fun setPassword(password: String): ResetPasswordRequest {
    addFormField("password", password)
    return this
  }

  fun withPasswordConfirmation(passwordConfirmation: String): ResetPasswordRequest {
    addFormField("password_confirmation", passwordConfirmation)
    return this
  }

  /**
   * The response content is ignored: the body is closed to release its resources and the fixed
   * string OK is returned.
   */
  override fun parseBody(response: Response): String {
    response.body()?.close()
    return "OK"
  }

  fun prepare(): ResetPasswordRequest {
    setEndpoint("/v2/reset_passwords/{token}")
    return this
  }
}
