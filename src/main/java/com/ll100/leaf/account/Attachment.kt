/*
 * Holds an attachment's HTML body, optional media URL and media type.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.MediaType2

class Attachment : Courseware() {
    lateinit var contentHtml: String
    var mediaUrl: String? = null
    lateinit var mediaType: MediaType2
}
