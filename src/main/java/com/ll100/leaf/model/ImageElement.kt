/*
 * Image content element with source, sizing and style fields, dispatched to the visitor's
 * ImageElement overload.
 */
package com.ll100.leaf.model

import com.google.gson.annotations.SerializedName

class ImageElement : ContentElement() {
    lateinit var src: String
    /**
     * Gson fills this field from the hyphenated JSON key.
     */
    @SerializedName("vertical-align")
    var verticalAlign: String? = null
    lateinit var ratio: String
    var width: String? = null
    var style: List<String> = ArrayList()
    var formula: String? = null
    var height: String? = null

    override fun accept(visitor: NodeVisitor) {
        visitor.visit(this)
    }
}
