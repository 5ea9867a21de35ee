/*
 * Only sets the content description when a visitor visits it, and never calls the visitor itself.
 * The text view is @Transient, so it is left out when the element is serialized.
 */
package com.ll100.leaf.ui.common.testable

import android.widget.TextView
import com.ll100.leaf.model.ContentElement
import com.ll100.leaf.model.NodeVisitor

/**
 * Content element placed ahead of a question's first row: visiting it gives the row's text view the
 * question's accessibility text, which a screen reader reads in place of the rendered blanks.
 */
class SubjectAdapter(@Transient private val textView: TextView, private val props: QuestionProps) : ContentElement() {
    override fun accept(visitor: NodeVisitor) {
        textView.contentDescription = props.question.contentAccessibility
    }
}
