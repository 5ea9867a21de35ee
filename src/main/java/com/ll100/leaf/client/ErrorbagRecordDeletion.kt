/*
 * Builds a DELETE call that removes error-bag records for one textbook. The chosen question ids
 * are sent as a single query value. setSchoolbook and initEndpoint fill the path before
 * buildRequest runs.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Textbook
import okhttp3.Request
import okhttp3.Response

class ErrorbagRecordDeletion : ResponseRequest<String>(), RequestTarget {
    fun setSchoolbook(schoolbook: Textbook): ErrorbagRecordDeletion {
        interpolations["schoolbook"] = schoolbook.id
        return this
    }

    fun initEndpoint(): ErrorbagRecordDeletion {
        setEndpoint("/v2/errorbag{/schoolbook}/records")
        return this
    }

    override fun parseBody(response: Response): String {
        return super.readBody(response)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .delete()
            .build()
    }

    fun setQuestionIds(questionIds: List<Long>): ErrorbagRecordDeletion {
        // Ids are sent as one comma-joined value, so [3, 7] becomes "3,7".
        addQueryParam("question_ids", questionIds.joinToString(","))
        return this
    }
}
