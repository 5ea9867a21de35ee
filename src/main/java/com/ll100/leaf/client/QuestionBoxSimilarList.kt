/*
 * Builds a GET for questions similar to one question box entry, optionally narrowed by a
 * schoolbook and by excluded ids, both carried as query parameters.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionInterpretation
import com.ll100.leaf.model.Textbook
import okhttp3.Request

class QuestionBoxSimilarList : ListResultRequest<QuestionInterpretation>(), RequestTarget {
    fun withQuestion(question: Question): QuestionBoxSimilarList {
        // The question's id fills the "{row_id}" placeholder.
        this.interpolations["row_id"] = question.id
        return this
    }

    fun withEndpoint(): QuestionBoxSimilarList {
        this.endpoint = "/v2/teachers/question_boxes/{row_id}/similar_list"
        return this
    }

    fun withSchoolbook(schoolbook: Textbook): QuestionBoxSimilarList {
        this.addQueryParam("schoolbook_id", schoolbook.id)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        val builder = buildRequestBuilder(baseUrl)
        return builder.get().build()
    }

    fun addWithoutIds(questionIds: List<Long>): QuestionBoxSimilarList {
        // Adds one "without_id[]" pair per id; e.g. [3, 9] adds without_id[]=3 and without_id[]=9
        // before encoding, and an empty list adds none.
        for (questionId in questionIds) {
            this.addQueryParam("without_id[]", questionId)
        }
        return this
    }

}
