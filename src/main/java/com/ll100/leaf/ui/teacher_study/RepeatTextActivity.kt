/*
 * Supplies the repeat-after content by sending RepeatTextsRequest for the courseware token and
 * mapping the response to its content HTML and optional media URL.
 */
package com.ll100.leaf.ui.teacher_study

import com.ll100.leaf.api.request.RepeatTextsRequest
import io.reactivex.Observable

/**
 * Teacher preview of a repeat-after (follow reading) courseware.
 */
class RepeatTextActivity : CoursewareContentActivity() {
    override fun loadContent(token: String): Observable<Pair<String, String?>> {
        return request(RepeatTextsRequest().apply {
            initEndpoint()
            setToken(token)
        }).map { it.contentHtml to it.mediaUrl }
    }
}
