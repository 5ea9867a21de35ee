/*
 * Extends Courseware with a media kind, an optional media link and required HTML content.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.MediaType2

class MediaContent : Courseware() {
    lateinit var mediaType: MediaType2
    var mediaUrl: String? = null

    lateinit var contentHtml: String
}
