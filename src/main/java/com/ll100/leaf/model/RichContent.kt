/*
 * Content held as a raw value, formatted elements and optional HTML.
 */
package com.ll100.leaf.model

class RichContent : BaseModel() {

    lateinit var value: String
    var formattedContent: List<ContentElement> = ArrayList()
    var contentHtml: String? = null

}
