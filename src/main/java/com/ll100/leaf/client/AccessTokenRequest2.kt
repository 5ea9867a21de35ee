/*
 * Builds the POST that exchanges a login plus a password or an authcode for an AuthSession at
 * /v2/access_token. Callers chain the setters, which each add one form field and return the same
 * instance, and call initEndpoint before the request is built. Failed responses go through
 * handleError to toToken. toToken turns a 401, or a JSON 400 whose error is invalid_grant, into a
 * readable ClientRequestException. Any other failure goes to the inherited handleError.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AuthSession
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import okhttp3.Request
import okhttp3.Response

class AccessTokenRequest2: ResponseRequest<AuthSession>(), Endpoint {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }

    override fun handleError(response: Response): AuthSession {
        toToken(response)
        throw NullPointerException()
    }

    // 将认证失败转换为可读的错误信息, 其余交给默认处理
    protected fun toToken(response: Response): AuthSession {
        if (response.code() == 401) {
            throw ClientRequestException("用户名、密码或者授权码无效.")
        } else if (response.code() == 400 && response.header("content-type")?.contains("json") ?: false) {
            try {
                val error = Gson().fromJson(readBody(response), JsonObject::class.java).get("error")
                // A JSON 400 with any other error value leaves the try block without throwing and
                // reaches super.handleError below.
                if (error.asString == "invalid_grant") {
                    throw ClientRequestException("用户名、密码或者授权码无效.")
                }
            } catch (e: JsonParseException) {
                // A body that is not valid JSON is reported as a retry message rather than as a
                // parse exception.
                throw ClientRequestException("接收数据失败, 请稍后重试. 如未解决请检查客户端版本.")
            }
        }

        super.handleError(response)
        throw NullPointerException()
    }

    fun setLogin(login: String): AccessTokenRequest2 {
        addFormField("login", login)
        return this
    }

    fun setPassword(password: String): AccessTokenRequest2 {
        addFormField("password", password)
        return this
    }

    fun setAuthcode(authcode: String): AccessTokenRequest2 {
        addFormField("authcode", authcode)
        return this
    }


    fun initEndpoint(): AccessTokenRequest2 {
        setEndpoint("/v2/access_token")
        return this
    }
}
