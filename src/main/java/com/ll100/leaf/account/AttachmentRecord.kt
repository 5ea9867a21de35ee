/*
 * Courseware attachment that exposes its HTML, media URL and media type through MediaContent.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.MediaContent
import com.ll100.leaf.model.MediaType2

class AttachmentRecord : Courseware(), MediaContent {
    override lateinit var contentHtml: String
    override var mediaUrl: String? = null
    override lateinit var mediaType: MediaType2
    /**
     * Returns a new empty map on each call, so no event properties are reported.
     */
    override fun eventProps(): Map<String, Any> {
        return HashMap()
    }
}
