/*
 * Supplies CoursewareContentActivity with a listening text: it requests the text by token and maps
 * it to a pair of content HTML and an optional media URL.
 */
package com.ll100.leaf.ui.student_study

import com.ll100.leaf.api.request.StudentListenTextRequest
import com.ll100.leaf.ui.teacher_study.CoursewareContentActivity
import io.reactivex.Observable

/**
 * Self-study listening courseware; no homework record is sent.
 */
class ListenTextActivity : CoursewareContentActivity() {
    override fun loadContent(token: String): Observable<Pair<String, String?>> {
        return request(StudentListenTextRequest().apply {
            setPath()
            setToken(token)
        }).map { it.contentHtml to it.mediaUrl }
    }
}
