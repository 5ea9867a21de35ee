/*
 * Turns an OkHttp Response into a typed result or an exception for every request class here. The
 * target type is resolved once at construction, and parseBody uses it to deserialize a successful
 * body with Gson. Any non-2xx status goes to handleError, which maps status codes to client
 * exception types and messages. Subclasses override parseBody for non-JSON replies or handleError
 * for endpoint-specific codes, and readBody is the shared way to read and close a body.
 */
package com.ll100.leaf.client

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.ll100.leaf.model.ErrorMessage
import com.ll100.leaf.model.ValidationErrors
import com.ll100.leaf.utils.GenericTypeResolver
import com.ll100.leaf.utils.GsonUtils
import java.lang.reflect.Type
import okhttp3.Response

abstract class ResponseRequest<T> : BaseEvaluatorPanel() {
    /**
     * Declared var so ListResultRequest, whose init runs after this one, can wrap the resolved
     * type in ArrayList.
     */
    var type: Type

    init {
        // The !! makes construction fail when no type argument is resolved, instead of failing
        // later in parseBody.
        this.type = GenericTypeResolver.getTypeArgument<T>(this, 0)!!
    }

    protected open fun parseBody(response: Response): T {
        val responseString = readBody(response)
        return GsonUtils.fromJson<T>(responseString, this.type)
    }

    open fun handleResponse(response: Response): T {
        if (response.isSuccessful) {
            return parseBody(response)
        } else {
            return this.handleError(response)
        }
    }

    /**
     * Every path throws, so no T is ever returned here. Branch order matters: 503 is matched
     * before the >= 500 catch-all, and 409 and 401 sit below the >= 410 range. For example, 404
     * matches no branch and ends at the last throw with its code in the message, while 418 hits
     * the >= 410 branch.
     */
    protected open fun handleError(response: Response): T {
        val headerMap = headersToMap(response.headers())
        if (response.code() == 402) {
            throw ClientRequestException("无法使用该功能, 请去家长端开通", headerMap)
        } else if (response.code() == 412) {
            throw ClientCaptchaRequiredException("验证码输入有误", headerMap)
        } else if (response.code() == 403) {
            throw ClientRequestException("您当前没有权限进行此操作", headerMap)
        } else if (response.code() == getUnprocessableEntityCode()) {
            val responseBodyString = response.body()!!.string()
            val errors = GsonUtils.fromJson<ValidationErrors>(responseBodyString, ValidationErrors::class.java)
            throw ClientRequestInvalidException(errors, headersToMap(response.headers()))
        } else if (response.code() == 503) {
            try {
                // An absent body becomes "", which gives a null ErrorMessage from Gson, so the
                // reason lookup must allow null.
                val responseBodyString = response.body()?.string() ?: ""
                val errorMessage = GsonUtils.fromJson<ErrorMessage>(
                    responseBodyString,
                    ErrorMessage::class.java
                )
                throw ClientRequestException(errorMessage?.reason ?: "服务器错误, 请稍后重试. 如未解决请检查客户端版本.")
            } catch (e: JsonParseException) {
                throw ClientRequestException("服务器错误, 请稍后重试. 如未解决请检查客户端版本.")
            }
        } else if (response.code() >= 500) {
            throw ClientRequestException("服务器错误, 请稍后重试. 如未解决请检查客户端版本.")
        } else if (response.code() >= 410) {
            throw ClientRequestException("客户端版本过期, 请重新下载客户端.")
        } else if (response.code() == 409) {
            throw ClientRequestException("请不要重复提交数据, 请退出刷新.")
        } else if (response.code() == 401) {
            throw ClientUnauthorizedException("客户端认证失败, 请重新登陆.")
        } else if (response.code() == 400
            && response.header("content-type") != null && response.header("content-type")!!
                .contains("json")
        ) {
            try {
                val body = readBody(response)
                val jsonBody = Gson().fromJson(body, JsonObject::class.java)
                // Only an error field of invalid_grant becomes an unauthorized exception; any
                // other JSON 400 falls through to the generic message below.
                if (jsonBody?.get("error")?.asString == "invalid_grant") {
                    throw ClientUnauthorizedException("客户端认证失败, 请重新登陆.")
                }
            } catch (e: JsonParseException) {
                throw ClientRequestException("接收数据失败, 请稍后重试. 如未解决请检查客户端版本.")
            }
        }
        // The body may already be consumed by readBody in the 400 branch, so this read may give
        // nothing.
        Log.i("Response Code: " + response.code(), "Response Body: " + runCatching { if (response.body() != null) response.body()!!.string() else null }.getOrNull())
        throw ClientRequestException("接收数据失败, 错误码: " + response.code() + ", 请稍后重试. 如未解决请检查客户端版本.")
    }

    fun readBody(response: Response): String {
        try {
            // A missing body gives an empty string, and the finally block closes the body whether
            // or not reading threw.
            return response.body()?.string() ?: ""
        } finally {
            if (response.body() != null) {
                response.body()!!.close()
            }
        }
    }
}
