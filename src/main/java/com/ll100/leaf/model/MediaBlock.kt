/*
 * A courseware block that implements MediaContent with a media type, an optional URL and HTML.
 */
package com.ll100.leaf.model

class MediaBlock : Courseware2(), MediaContent {
  override lateinit var mediaType: MediaType2
  override var mediaUrl: String? = null
  override lateinit var contentHtml: String
}
