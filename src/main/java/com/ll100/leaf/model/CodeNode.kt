/*
 * Holds no data of its own; accept calls the visitor's CodeNode overload.
 */
package com.ll100.leaf.model

/**
 * An answer blank ("input") inside question content.
 */
class CodeNode : ContentElement() {
    override fun accept(visitor: NodeVisitor) {
        visitor.visit(this)
    }
}
