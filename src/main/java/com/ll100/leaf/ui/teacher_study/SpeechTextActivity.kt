/*
 * Supplies the speech content through TeacherSpeechTextRequest, prepared with setPath rather than
 * initEndpoint before the token is set, and maps the response to HTML and media URL.
 */
package com.ll100.leaf.ui.teacher_study

import com.ll100.leaf.api.request.TeacherSpeechTextRequest
import io.reactivex.Observable

/**
 * Teacher preview of a speech (read aloud) courseware.
 */
class SpeechTextActivity : CoursewareContentActivity() {
    override fun loadContent(token: String): Observable<Pair<String, String?>> {
        return request(TeacherSpeechTextRequest().apply {
            setPath()
            setToken(token)
        }).map { it.contentHtml to it.mediaUrl }
    }
}
