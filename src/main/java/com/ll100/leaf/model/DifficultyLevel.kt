/*
 * level starts at 0 and children empty; accept dispatches to the visitor's DifficultyLevel
 * overload.
 */
package com.ll100.leaf.model

/**
 * Heading block (h1 to h4); the subclasses set level, and children holds the inline content.
 */
open class DifficultyLevel : FormattedPart() {
    var level: Int = 0
    var children: List<ContentElement> = ArrayList()

    override fun accept(visitor: NodeVisitor) {
        visitor.visit(this)
    }
}
