/*
 * Builds a POST whose path has a {schoolbook} placeholder, filled by setSchoolbook, and whose form
 * body holds the optional heading and id filters. Call prepare to set the subclass's path, then
 * the setters, then buildRequest. Every setter returns this for chaining.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exercise
import com.ll100.leaf.model.HeadingItem
import com.ll100.leaf.model.Textbook
import okhttp3.Request

/**
 * Creates an exam from the student's error bag of one schoolbook; the subclass names the kind (redo
 * or strengthen) through its path. The questions are chosen either by id or by the unit, courseware
 * and category filters of the error-bag records; the heading, when given, names the exam. Id lists are sent comma-joined, like the error-bag records
 * filters, and an empty list is left out.
 */
abstract class ErrorbagExamRequest(private val path: String) : ResponseRequest<Exercise>(), RequestTarget {

    /**
     * Uses the path given by the subclass constructor, so the schoolbook placeholder stays until
     * setSchoolbook fills it.
     */
    fun prepare(): ErrorbagExamRequest {
        setEndpoint(path)
        return this
    }

    fun setSchoolbook(schoolbook: Textbook): ErrorbagExamRequest {
        interpolations["schoolbook"] = schoolbook.id
        return this
    }

    fun setHeadingItem(heading: HeadingItem?): ErrorbagExamRequest {
        // A null heading sends neither heading_type nor heading_id, so the two are always sent
        // together.
        heading?.let {
            addFormField("heading_type", it.headingType())
            addFormField("heading_id", it.id)
        }
        return this
    }

    fun setQuestionIds(questionIds: List<Long>): ErrorbagExamRequest {
        addIds("question_ids", questionIds)
        return this
    }

    fun setUnitIds(unitIds: List<Long>): ErrorbagExamRequest {
        addIds("unit_ids", unitIds)
        return this
    }

    fun setCoursewareIds(coursewareIds: List<Long>): ErrorbagExamRequest {
        addIds("courseware_ids", coursewareIds)
        return this
    }

    fun setCategoryIds(categoryIds: List<Long>): ErrorbagExamRequest {
        addIds("question_category_ids", categoryIds)
        return this
    }

    /**
     * E.g. ids 4, 9 and 12 become the single field value "4,9,12".
     */
    private fun addIds(name: String, ids: List<Long>) {
        if (ids.isNotEmpty()) {
            addFormField(name, ids.joinToString(","))
        }
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
