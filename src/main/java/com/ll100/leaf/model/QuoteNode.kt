/*
 * children starts empty; accept calls the visitor's QuoteNode overload.
 */
package com.ll100.leaf.model

/**
 * A group of blanks and text ("input-group"); children holds its inline elements.
 */
class QuoteNode : ContentElement() {
    var children: List<ContentElement> = ArrayList()

    override fun accept(visitor: NodeVisitor) {
        visitor.visit(this)
    }
}
