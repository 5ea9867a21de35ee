/*
 * Only mediaType is required; URL and duration may be null, hide defaults to false and the content
 * list starts empty.
 */
package com.ll100.leaf.model

/**
 * Shared material (text, audio or video) that a group of questions refers to by suiteId.
 */
class Suite : BaseModel() {
    lateinit var mediaType: MediaType2
    var mediaUrl: String? = null
    var mediaDuration: Float? = null
    var hide: Boolean = false
    var formattedContent: List<FormattedPart> = ArrayList()
}
