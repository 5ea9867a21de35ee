/*
 * Courseware variant that meets the media content contract with its own fields.
 */
package com.ll100.leaf.model

class MediaCourseware : Courseware2(), MediaContent {
    override lateinit var mediaType: MediaType2
    override var mediaUrl: String? = null
    override lateinit var contentHtml: String
}
