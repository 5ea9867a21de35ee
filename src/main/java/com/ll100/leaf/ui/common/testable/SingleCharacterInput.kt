/*
 * Answer input with one letter per box. Each EditText shows a single character of the stored
 * answer. Typing fills one box, reports the whole answer, and then moves focus on.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.EditText

/**
 * 字母分屏输入
 */
internal class SingleCharacterInput(context: Context) :
    AnswerInputLayout(context) {

    /**
     * Box number index shows the character at that index of the answer: answer "cat" gives "a" at
     * index 1 and a blank at index 3 or beyond. With no stored answer, all boxes are blank.
     */
    override fun applyAnswerToField(editText: EditText, index: Int) {
        val userInput = presenter.userInputs[input.id]
        val presentedInput = userInput?.answerText ?: ""
        val inputs = presentedInput.toCharArray()
        if (index < inputs.size) {
            val character = inputs[index].toString()
            editText.setText(character)
        } else {
            editText.setText("")
        }
        editText.isCursorVisible = false
        editText.width = widthForSize("xxs")
    }

    override fun inputText(text: String) {
        // One box must have focus; otherwise indexOfFirst returns -1 and the lookup throws.
        val index = editTexts.indexOfFirst() { it.hasFocus() }
        editTexts[index].setText(text)
        dispatchUserInput(text, index)
    }

    override fun dispatchUserInput(text: String, subindex: Int) {
        // Text of more than one character is cut to its last character, with the cursor placed
        // after it. No callback fires in this branch.
        if (text.length > 1) {
            editTexts[subindex].apply {
                setText(text.last().toString())
                setSelection(1)
            }
        } else {
            // Blank boxes count as a space so positions are kept: boxes c, empty, t report "c t".
            val presentedText = editTexts.joinToString("") {
                if (it.text.isNullOrBlank()) {
                    return@joinToString " "
                } else {
                    it.text
                }
            }
            onUserInput?.invoke(presentedText)

            // Focus moves to the next box; after the last box, onReturn fires instead.
            if (subindex + 1 < editTexts.size) {
                editTexts[subindex + 1].requestFocus()
            } else {
                onReturn?.invoke()
            }
        }

    }
}
