/*
 * Builds a PUT marking the SMS confirmation named by an AuthToken's token as sent, with the same
 * optional captcha headers as SmsConfirmationRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AuthToken
import okhttp3.Request
import okhttp3.Response

class SmsSentRequest : ResponseRequest<String>(), Endpoint {

    fun withSmsConfirmation(smsConfirmation: AuthToken): SmsSentRequest {
        this.interpolations["token"] = smsConfirmation.token
        return this
    }

    fun initEndpoint(): SmsSentRequest {
        this.setEndpoint("/v2/sms_confirmations/{token}/sent")
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return this.buildRequestBuilder(baseUrl).put(this.buildRequestBody()).build()
    }

    fun withCaptcha(key: String?, value: String?): SmsSentRequest {
        if (key != null && key.isNotEmpty()) {
            this.setHeader("Captcha-Key", key)
            this.setHeader("Captcha-Value", value ?: "")
        }
        return this
    }

    override fun parseBody(response: Response): String {
        // The result type is String, so the raw body text is returned through readBody instead of
        // being parsed as JSON.
        return this.readBody(response)
    }
}
