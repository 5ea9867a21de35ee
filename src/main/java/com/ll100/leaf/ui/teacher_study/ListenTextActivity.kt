/*
 * Supplies the listening content by sending ListenTextRequest for the courseware token and mapping
 * the response to its content HTML and optional media URL.
 */
package com.ll100.leaf.ui.teacher_study

import com.ll100.leaf.api.request.ListenTextRequest
import io.reactivex.Observable

/**
 * Teacher preview of a listening courseware.
 */
class ListenTextActivity : CoursewareContentActivity() {
    override fun loadContent(token: String): Observable<Pair<String, String?>> {
        return request(ListenTextRequest().apply {
            initEndpoint()
            setToken(token)
        }).map { it.contentHtml to it.mediaUrl }
    }
}
