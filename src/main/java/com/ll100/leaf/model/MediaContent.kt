/*
 * Contract for content with a media type, optional media URL and HTML body.
 */
package com.ll100.leaf.model

interface MediaContent: Mappable, EventTrackable {
    var mediaType: MediaType2
    var mediaUrl: String?
    var contentHtml: String
}
