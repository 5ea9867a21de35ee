/*
 * Works like the self-study listening screen but uses the reference request; the token's content
 * HTML and optional media URL are returned as a pair for CoursewareContentActivity to show.
 */
package com.ll100.leaf.ui.student_study

import com.ll100.leaf.api.request.StudentReferenceRequest
import com.ll100.leaf.ui.teacher_study.CoursewareContentActivity
import io.reactivex.Observable

/**
 * Self-study reading (reference) courseware; no homework record is sent.
 */
class ReferenceActivity : CoursewareContentActivity() {
    override fun loadContent(token: String): Observable<Pair<String, String?>> {
        return request(StudentReferenceRequest().apply {
            setPath()
            setToken(token)
        }).map { it.contentHtml to it.mediaUrl }
    }
}
