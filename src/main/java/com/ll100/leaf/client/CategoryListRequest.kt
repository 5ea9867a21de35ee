/*
 * Builds a GET for per-subject error-bag progress.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.SubjectProgress
import okhttp3.Request

/**
 * The student's error-bag progress for each of the given subjects.
 */
class CategoryListRequest : ListResultRequest<SubjectProgress>(), RequestTarget {

    fun prepare(): CategoryListRequest {
        setEndpoint("/v2/errorbag/stat_by_subjects")
        return this
    }

    fun setSubjects(subjects: List<Subject>): CategoryListRequest {
        // Each subject adds its own subject_id[] entry, so subjects 2 and 5 give two subject_id[]
        // entries with values 2 and 5; an empty list sends no subject filter.
        for (subject in subjects) {
            addQueryParam("subject_id[]", subject.id)
        }
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
