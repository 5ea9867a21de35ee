/*
 * Builds a GET on the teachers' question box listing and parses the reply as a list of
 * QuestionInterpretation. Each with or set method appends query parameters and returns the same
 * request, so filters chain and add up. Optional filters given null are skipped and leave the
 * query unchanged.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Knowledge
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.QuestionInterpretation
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import okhttp3.Request

class QuestionBoxListRequest : ListResultRequest<QuestionInterpretation>(), RequestTarget {

    fun withSchoolbook(schoolbook: Textbook): QuestionBoxListRequest {
        this.addQueryParam("textbook[schoolbook_id]", schoolbook.id)
        return this
    }

    fun withQuestionIds(questionIds: List<Long>): QuestionBoxListRequest {
        // Adds one parameter per id under the repeated key question[id][], so listOf(3, 7) adds
        // two entries and an empty list adds none.
        for (questionId in questionIds) {
            this.addQueryParam("question[id][]", questionId)
        }
        return this
    }

    fun setBeforeRowId(beforRowId: String?): QuestionBoxListRequest {
        if (beforRowId != null) {
            this.addQueryParam("before_row_id", beforRowId)
        }
        return this
    }

    fun initEndpoint(): QuestionBoxListRequest {
        this.setEndpoint("/v2/teachers/question_boxes")
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return this.buildRequestBuilder(baseUrl).get().build()
    }

    fun withCourseware(courseware: Courseware2?): QuestionBoxListRequest {
        if (courseware != null) {
            this.addQueryParam("courseware[id]", courseware.id)
        }
        return this
    }

    fun withLimit(limit: Int): QuestionBoxListRequest {
        // Always added once called; the Int is turned into text here, while withPrimary passes its
        // Boolean as is.
        this.addQueryParam("limit", limit.toString())
        return this
    }

    fun withUnitTags(unit: Unit2?): QuestionBoxListRequest {
        if (unit != null) {
            // Only a non-null unit with a non-null tag list adds anything, and each tag becomes
            // one courseware[tag][] entry.
            val tagList = unit.tagList
            if (tagList != null) {
                for (tag in tagList) {
                    this.addQueryParam("courseware[tag][]", tag)
                }
            }
        }
        return this
    }

    fun withKnowledges(knowledges: List<Knowledge>): QuestionBoxListRequest {
        // Each knowledge adds its own question[knowledge_id] entry under the same key, which has
        // no [] suffix, unlike the other list filters.
        if (!knowledges.isEmpty()) {
            for (knowledge in knowledges) {
                this.addQueryParam("question[knowledge_id]", knowledge.id)
            }
        }
        return this
    }

    fun withCategory(category: QuestionCategory?): QuestionBoxListRequest {
        if (category != null) {
            this.addQueryParam("question[category_id]", category.id)
        }
        return this
    }

    fun withPrimary(primary: Boolean): QuestionBoxListRequest {
        this.addQueryParam("question[primary]", primary)
        return this
    }
}
