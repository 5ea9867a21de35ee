/*
 * Gets the CoursewareMedia of a student speech text by token with a GET. Here prepare, not
 * setPath, sets the endpoint whose {token} placeholder setToken fills.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.CoursewareMedia
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

class StudentSpeechTextRequest : ResponseRequest<CoursewareMedia>(), RequestTarget {

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun prepare() {
        setEndpoint("/v3/students/speech_texts/{token}")
    }

}
