/*
 * Its accept calls the visitor's BaseEntity overload, and children starts empty.
 */
package com.ll100.leaf.model

/**
 * Block of inline content (div, p); children holds the inline elements in order.
 */
open class BaseEntity : FormattedPart() {
    var children: List<ContentElement> = ArrayList()

    override fun accept(visitor: NodeVisitor) {
        visitor.visit(this)
    }
}
