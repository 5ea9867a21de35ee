/*
 * Carries a question together with its display number, its presenter, and its hint and edit flags,
 * on top of TextStyle's size, width, id, colour and style list.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Question

class QuestionProps(size: Float, maxWidth: Int, val question: Question, var numberText: String?, val formatter: QuestionPresenter?,
                                  id: Long, textColor: Int, private val showHint: Boolean, private val allowEdit: Boolean, style: MutableList<String> = mutableListOf()
) : TextStyle(size, maxWidth, id, textColor, style) {

    /**
     * Passes every constructor value into a new QuestionProps, including the question and the
     * formatter, so a renderer can hold its own instance.
     */
    override fun clone(): QuestionProps {
        return QuestionProps(
                size,
                maxWidth,
                question,
                numberText,
                formatter,
                id,
                textColor,
                showHint,
                allowEdit,
                style
        )
    }

    /**
     * Returns null when the question hides its number or when numberText is null or empty.
     * Otherwise numberText "3" gives "3." followed by two spaces.
     */
    fun getPrefixedNumber(): String? {
        if (question.hideNo) {
            return null
        }
        if (numberText.isNullOrEmpty()) {
            return null
        }

        return "${numberText}.  "
    }

    /**
     * Reads allowEdit.
     */
    val isAllowEdit: Boolean
        get() = allowEdit
}
