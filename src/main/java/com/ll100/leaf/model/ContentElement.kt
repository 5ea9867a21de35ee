package com.ll100.leaf.model

/**
 * Inline content node (span, image, input, input-group, p); subclasses override accept so the
 * visitor sees their own type.
 */
open class ContentElement : VisitableEntity()
