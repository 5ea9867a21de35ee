/*
 * A courseware text block holding its content, the HTML form of that content, and optional media
 * of one type.
 */
package com.ll100.leaf.model

class ContentBlock: Courseware2() {
  lateinit var content: String
  lateinit var contentHtml: String
  lateinit var mediaType: MediaType2
  var mediaUrl: String? = null
}
