/*
 * Builds a POST that creates an SMS confirmation from phone and type form fields, optionally
 * carrying captcha headers, and parses the reply as an AuthToken.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AuthToken
import okhttp3.Request

class SmsConfirmationRequest : ResponseRequest<AuthToken>(), Endpoint {

    fun setPhone(phone: String): SmsConfirmationRequest {
        this.addFormField("phone", phone)
        return this
    }

    fun initEndpoint(): SmsConfirmationRequest {
        this.setEndpoint("/v2/sms_confirmations")
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return this.buildRequestBuilder(baseUrl).post(this.buildRequestBody()).build()
    }

    fun withCaptcha(key: String?, value: String?): SmsConfirmationRequest {
        // Captcha headers are sent only with a non-empty key, and a null value is sent as an empty
        // string. A 412 reply surfaces through ResponseRequest as ClientCaptchaRequiredException.
        if (key != null && key.isNotEmpty()) {
            this.setHeader("Captcha-Key", key)
            this.setHeader("Captcha-Value", value ?: "")
        }
        return this
    }

    fun withType(type: String): SmsConfirmationRequest {
        this.addFormField("type", type)
        return this
    }
}
