/*
 * Formatted part with no data of its own, dispatched to the visitor.
 */
package com.ll100.leaf.model

class LeafNode : FormattedPart() {

    override fun accept(visitor: NodeVisitor) {
        visitor.visit(this)
    }

}
