/*
 * Lists the answer records in one textbook's error bag, narrowed by optional query filters. Each
 * setter returns the same instance. The offset and id-list setters add their parameter only for a
 * non-zero offset or a non-empty list, so leaving a filter out and passing an empty one send the
 * same request.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.Textbook
import okhttp3.Request

class ErrorbagRecords: ListResultRequest<AnswerRecord>(), RequestTarget {
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

    fun setSchoolbook(schoolbook: Textbook): ErrorbagRecords {
        interpolations["schoolbook"] = schoolbook.id
        return this
    }

    fun setOffset(offset: Int): ErrorbagRecords {
        // Zero is left out, so the first page carries no offset parameter at all.
        if (offset != 0) {
            this.addQueryParam("offset", offset)
        }

        return this
    }

    fun setCoursewareIds(coursewareIds: List<Long?>): ErrorbagRecords {
        if (!coursewareIds.isEmpty()) {
            // The ids are sent as one comma-joined value, for example [3, 7] gives
            // courseware_ids=3,7. A null element is written as the text null.
            this.addQueryParam("courseware_ids", coursewareIds.joinToString(","))
        }

        return this
    }

    fun setUnitIds(unitIds: List<Long?>): ErrorbagRecords {
        if (!unitIds.isEmpty()) {
            this.addQueryParam("unit_ids", unitIds.joinToString(","))
        }

        return this
    }

    fun setCategoryIds(categoryIds: List<Long?>): ErrorbagRecords {
        if (!categoryIds.isEmpty()) {
            this.addQueryParam("question_category_ids", categoryIds.joinToString(","))
        }

        return this
    }

    fun initEndpoint(): ErrorbagRecords {
        setEndpoint("/v2/errorbag{/schoolbook}/records")
        return this
    }
}
