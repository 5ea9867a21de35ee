/*
 * Open subclass of VisitableEntity with no members of its own; Question holds lists of it for its
 * content and its solution.
 */
package com.ll100.leaf.model

open class FormattedPart : VisitableEntity()
