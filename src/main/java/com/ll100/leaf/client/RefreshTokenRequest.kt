/*
 * Refreshes an AuthSession with a POST to /oauth/token. useRefreshToken adds the grant fields, and
 * handleError turns rejected refreshes into ClientRequestException before it defers to the base
 * handling.
 */
package com.ll100.leaf.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.ll100.leaf.model.AuthSession
import okhttp3.Request
import okhttp3.Response

class RefreshTokenRequest : ResponseRequest<AuthSession>(), Endpoint {

  fun useRefreshToken(token: AuthSession) {
    addFormField("grant_type", "refresh_token")
    addFormField("token", token.accessToken)
    addFormField("refresh_token", token.refreshToken)
  }

  override fun handleError(response: Response): AuthSession {
    if (response.code() == 401) {
      throw ClientRequestException("客户端认证失败, 请重新登陆.")
    } else if (response.code() == 400) {
      // Only a 400 with a json content-type is parsed. An error of invalid_grant gets the same
      // re-login message as a 401, and unparseable JSON gets a receive-failure message.
      val contentType = response.header("content-type")
      if (contentType != null && contentType.contains("json")) {
        try {
          val gson = Gson()
          // peekBody reads a copy, which leaves the body for super.handleError when nothing is
          // thrown here.
          val json = gson.fromJson(response.peekBody(Long.MAX_VALUE).string(), JsonObject::class.java)
          val error = json?.get("error")
          if (error?.asString == "invalid_grant") {
            throw ClientRequestException("客户端认证失败, 请重新登陆.")
          }
        } catch (e: JsonParseException) {
          throw ClientRequestException("接收数据失败, 请稍后重试. 如未解决请检查客户端版本.")
        }
      }
    }
    return super.handleError(response)
  }

  override fun buildRequest(baseUrl: String): Request {
    val request = buildRequestBuilder(baseUrl)
        .post(buildRequestBody())
        .build()
    return request
  }

  fun prepare(): RefreshTokenRequest {
    setEndpoint("/oauth/token")
    return this
  }
}
