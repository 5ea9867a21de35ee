/*
 * A serializable base class whose accept method passes the object itself to the given visitor's
 * visit.
 */
package com.ll100.leaf.model

import java.io.Serializable

open class VisitableEntity : Serializable, Mappable {
  open fun accept(visitor: NodeVisitor) {
    visitor.visit(this)
  }
}
