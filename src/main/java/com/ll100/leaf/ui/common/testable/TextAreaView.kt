/*
 * Builds a multi-line answer box for a single question input. setup lays out the EditText, fills
 * it from the formatter's stored answer for that input, and only then hooks a text watcher that
 * hands every later edit, together with the input, to onUserInput. Nothing is shown until setup
 * has run.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.model.QuestionBlank

/**
 * Answer box of a textarea question. It shows the answer stored for the question's first input and
 * reports every edit of it through onUserInput.
 */
class TextAreaView(context: Context, val props: QuestionProps) : LinearLayout(context) {
    /**
     * Public so the hosting page can reach the field directly; it joins this layout only inside
     * setup.
     */
    val textArea = EditText(context)
    /**
     * Null means edits are dropped; it is read on every change, so it may be set before or after
     * setup.
     */
    var onUserInput: ((input: QuestionBlank, answerText: String) -> Unit)? = null

    fun setup() {
        orientation = VERTICAL
        // A textarea question answers through its first input; one without inputs throws here.
        val input = props.question.inputs.first()

        // At least four lines tall, with text starting at the top-start corner as in a textarea.
        textArea.minLines = 4
        textArea.gravity = Gravity.TOP or Gravity.START
        textArea.textSize = props.size
        textArea.setTextColor(ContextCompat.getColor(context, R.color.testable_text_color))
        // A missing formatter or no stored answer yields null, which leaves the box empty.
        textArea.setText(props.formatter?.getUserInput(input.id)?.answerText)
        // Attached after the stored answer is shown, so showing it reports nothing.
        textArea.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                onUserInput?.invoke(input, editable.toString())
            }
        })
        addView(textArea, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
}
