package com.ll100.leaf.client

import com.ll100.leaf.model.Exercise
import com.ll100.leaf.model.HeadingItem
import com.ll100.leaf.model.Textbook
import okhttp3.Request

/**
 * Creates a strengthen exam from the student's error bag of one schoolbook. The questions are chosen
 * either by id or by the unit, courseware and category filters of the error-bag records; the
 * heading, when given, names the exam. Id lists are sent comma-joined, like the error-bag records
 * filters, and an empty list is left out.
 */
class CreateStrengthenExamRequest : ResponseRequest<Exercise>(), RequestTarget {

    fun prepare(): CreateStrengthenExamRequest {
        setEndpoint("/v2/errorbag/{schoolbook}/strengthen_exams")
        return this
    }

    fun setSchoolbook(schoolbook: Textbook): CreateStrengthenExamRequest {
        interpolations["schoolbook"] = schoolbook.id
        return this
    }

    fun setHeadingItem(heading: HeadingItem?): CreateStrengthenExamRequest {
        heading?.let {
            addFormField("heading_type", it.headingType())
            addFormField("heading_id", it.id)
        }
        return this
    }

    fun setQuestionIds(questionIds: List<Long>): CreateStrengthenExamRequest {
        addIds("question_ids", questionIds)
        return this
    }

    fun setUnitIds(unitIds: List<Long>): CreateStrengthenExamRequest {
        addIds("unit_ids", unitIds)
        return this
    }

    fun setCoursewareIds(coursewareIds: List<Long>): CreateStrengthenExamRequest {
        addIds("courseware_ids", coursewareIds)
        return this
    }

    fun setCategoryIds(categoryIds: List<Long>): CreateStrengthenExamRequest {
        addIds("question_category_ids", categoryIds)
        return this
    }

    private fun addIds(name: String, ids: List<Long>) {
        if (ids.isNotEmpty()) {
            addFormField(name, ids.joinToString(","))
        }
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
