/*
 * Shows one page of question entries as a grid: configure stores the click handler, mode, user
 * inputs and revision items, and visitPage builds a QuestionItem adapter from them and the page's
 * entries.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import com.ll100.leaf.model.AnswerSheetItem
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.ui.common.widget.ExpandableGridView

class QuestionStatGridView(context: Context, attrs: AttributeSet) : ExpandableGridView(context, attrs), PageVisitor {

    lateinit var onItemClick: (Long) -> Unit
    lateinit var style: TestableMode
    var userInputs: List<UserInput>? = arrayListOf()
    var revisionItems: List<AnswerSheetItem> = arrayListOf()

    fun configure(onItemClick: (Long) -> Unit, style: TestableMode, userInputs: List<UserInput>?, revisionItems: List<AnswerSheetItem>) {
        this.onItemClick = onItemClick
        this.style = style
        this.userInputs = userInputs
        this.revisionItems = revisionItems
    }

    /**
     * configure must run first, because onItemClick and style are lateinit and reading them before
     * assignment throws.
     */
    override fun visitPage(page: QuestionPage) {
        adapter = QuestionItem(page.entries, onItemClick, style, userInputs, revisionItems)
    }
}
