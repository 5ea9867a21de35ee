/*
 * Builds a request for one speech text, with "{speech_text}" filled from the courseware's id.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.MediaCourseware
import okhttp3.Request

class SpeechText : ResponseRequest<MediaCourseware>(), RequestTarget {
    fun withSpeechText(courseware: Courseware2): SpeechText {
        this.interpolations["speech_text"] = courseware.id
        return this
    }

    fun withEndpoint(): SpeechText {
        this.endpoint = "/v2/speech_texts/{speech_text}"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        val builder = buildRequestBuilder(baseUrl)
        // No method is set, so Request.Builder's default method, GET, is used.
        return builder.build()
    }

}
