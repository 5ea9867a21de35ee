/*
 * Base visitor whose overloads all do nothing, so subclasses override only the node types they
 * handle. The overload is picked by the argument's static type.
 */
package com.ll100.leaf.model

open class NodeVisitor {
    open fun visit(node: StyledText) = Unit
    open fun visit(node: DifficultyLevel) = Unit
    open fun visit(node: LeafNode) = Unit
    open fun visit(node: TextBlock) = Unit
    open fun visit(node: ImageElement) = Unit
    open fun visit(node: CompositeNode) = Unit
    open fun visit(node: BaseEntity) = Unit
    open fun visit(node: CodeNode) = Unit
    open fun visit(node: QuoteNode) = Unit
    open fun visit(node: VisitableEntity) = Unit
}
