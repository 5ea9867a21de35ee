/*
 * Builds a GET for a subject's editions; the subject fills the {subject} placeholder and schooling
 * adds a query flag.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Edition
import com.ll100.leaf.model.Subject
import okhttp3.Request

/**
 * Lists the textbook editions of a subject; schooling narrows them by the edition[schooling] flag.
 */
class EditionListRequest : ListResultRequest<Edition>(), RequestTarget {
    /**
     * Only an assignment adds the edition[schooling] parameter; the default false is never sent by
     * itself.
     */
    var schooling: Boolean = false
        set(value) {
            field = value
            addQueryParam("edition[schooling]", value)
        }

    var subject: Subject? = null
        set(value) {
            field = value
            // A null subject stores null for the placeholder.
            interpolations["subject"] = value?.id
        }

    fun prepare(): EditionListRequest {
        setEndpoint("/v2/subjects/{subject}/editions")
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
