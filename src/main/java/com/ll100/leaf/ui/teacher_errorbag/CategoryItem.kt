/*
 * Wraps a QuestionCategory as a row of a sectioned adapter list, or builds a section header from a
 * selected flag and an optional title.
 */
package com.ll100.leaf.ui.teacher_errorbag

import com.chad.library.adapter.base.entity.SectionEntity
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.model.QuestionCategory

class CategoryItem : SectionEntity<QuestionCategory>, Mappable {

    constructor(selected: Boolean, title: String?) : super(selected, title) {}

    constructor(category: QuestionCategory) : super(category) {}
}
