/*
 * Supplies the reading content by sending ReferencesRequest for the courseware token and mapping
 * the response to its content HTML and optional media URL.
 */
package com.ll100.leaf.ui.teacher_study

import com.ll100.leaf.api.request.ReferencesRequest
import io.reactivex.Observable

/**
 * Teacher preview of a reading (reference) courseware.
 */
class ReferenceActivity : CoursewareContentActivity() {
    override fun loadContent(token: String): Observable<Pair<String, String?>> {
        return request(ReferencesRequest().apply {
            initEndpoint()
            setToken(token)
        }).map { it.contentHtml to it.mediaUrl }
    }
}
