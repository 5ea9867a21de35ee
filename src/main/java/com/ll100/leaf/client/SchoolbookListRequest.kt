/*
 * Builds a GET on the subject's schoolbooks; setSubject fills the {subject} placeholder and the
 * other setters each add query filters. Each setter returns this, so a caller chains prepare, the
 * filters and then buildRequest.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Edition
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.Textbook
import okhttp3.Request

/**
 * Lists a subject's schoolbooks, optionally narrowed by edition, grade and semester.
 */
class SchoolbookListRequest : ListResultRequest<Textbook>(), RequestTarget {

    fun prepare(): SchoolbookListRequest {
        setEndpoint("/v2/subjects/{subject}/schoolbooks")
        return this
    }

    fun setSubject(subject: Subject): SchoolbookListRequest {
        interpolations["subject"] = subject.id
        return this
    }

    /**
     * One "edition_id[]" entry per edition; an empty list adds no filter.
     */
    fun setEditions(editions: List<Edition>): SchoolbookListRequest {
        for (edition in editions) {
            addQueryParam("edition_id[]", edition.id)
        }
        return this
    }

    /**
     * The grade and semester codes are sent as given; nothing here checks them.
     */
    fun setGrade(gradeCode: String): SchoolbookListRequest {
        addQueryParam("grade_code", gradeCode)
        return this
    }

    fun setSemester(semesterCode: String): SchoolbookListRequest {
        addQueryParam("semester", semesterCode)
        return this
    }

    /**
     * Asks for the whole list in one response.
     */
    fun setNoPaging(): SchoolbookListRequest {
        addQueryParam("no_paging", true)
        return this
    }

    /**
     * Both true and false are sent, so passing false adds an explicit with_internal_series filter
     * rather than leaving it out.
     */
    fun setWithInternalSeries(withInternalSeries: Boolean): SchoolbookListRequest {
        addQueryParam("with_internal_series", withInternalSeries)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
