/*
 * Builds a DELETE on one question statistic, whose id fills the {question_statistic} placeholder
 * through build.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.QuestionStatistic
import okhttp3.Request
import okhttp3.Response

/**
 * Removes one question statistic from the class error bag with a DELETE; the body is returned as
 * raw text.
 */
class RemoveStatisticRequest : ResponseRequest<String>(), RequestTarget {

    fun prepare(): RemoveStatisticRequest {
        setEndpoint("/v2/teachers/question_statistics/{question_statistic}")
        return this
    }

    fun build(statistic: QuestionStatistic): RemoveStatisticRequest {
        interpolations["question_statistic"] = statistic.id
        return this
    }

    /**
     * Returns the body text as read, with no further parsing here.
     */
    override fun parseBody(response: Response): String {
        return readBody(response)
    }

    override fun buildRequest(baseUrl: String): Request {
        // No body is sent with the DELETE.
        return buildRequestBuilder(baseUrl).delete().build()
    }
}
