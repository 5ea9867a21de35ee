/*
 * Builds a PATCH to the bind-phone endpoint whose form body carries the SMS confirmation token and
 * the user's answer. initEndpoint sets the path, registration and setSmsConfirmationAnswer add the
 * two fields, and buildRequest turns them into the request. Each setter returns this, so the calls
 * chain.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PhoneRegistration
import com.ll100.leaf.model.PhoneVerification
import okhttp3.Request

/**
 * Binds a phone to the current account: PATCH with the token of the SMS confirmation that was sent
 * to the phone and the code the user received.
 */
class BindPhoneRequest : ResponseRequest<PhoneVerification>(), RequestTarget {

    fun initEndpoint(): BindPhoneRequest {
        setEndpoint("/v2/account/bind_phone")
        return this
    }

    fun registration(phoneRegistration: PhoneRegistration): BindPhoneRequest {
        addFormField("sms_confirmation_token", phoneRegistration.token)
        return this
    }

    /**
     * The SMS code typed by the user.
     */
    fun setSmsConfirmationAnswer(smsConfirmationAnswer: String): BindPhoneRequest {
        addFormField("sms_confirmation_answer", smsConfirmationAnswer)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
    }
}
