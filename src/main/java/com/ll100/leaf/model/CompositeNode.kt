/*
 * Formatted part with summary content and child parts, dispatched to the visitor's CompositeNode
 * overload.
 */
package com.ll100.leaf.model

class CompositeNode : FormattedPart() {
    var summary: List<ContentElement> = ArrayList()
    var children: List<FormattedPart> = ArrayList()

    override fun accept(visitor: NodeVisitor) {
        visitor.visit(this)
    }
}
