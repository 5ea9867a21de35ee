/*
 * A run of text with style names and optional ruby, which accept passes to the visitor's visit
 * method.
 */
package com.ll100.leaf.model

class StyledText : ContentElement() {
    var content: String = ""
    var style: MutableList<String> = mutableListOf()
    var ruby: String? = null

    override fun accept(visitor: NodeVisitor) {
        return visitor.visit(this)
    }
}
