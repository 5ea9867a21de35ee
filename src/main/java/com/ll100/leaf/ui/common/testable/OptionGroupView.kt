/*
 * Builds a vertical list with one QuestionOptionItemView per option of a question. The row whose
 * value matches the stored answer for the question's first input is marked selected. Rows are also
 * kept in itemViews by option value. Unless the formatter auto-advances, each row gets a click
 * handler that blocks the choice until an attachment exists, resets every row, and reports the
 * value through that row's onUserInput. dispatchEvent passes a status event to each option row
 * among the children.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.LinearLayout

class OptionGroupView(context: Context) : LinearLayout(context) {
    /**
     * Keyed by option value. If two options share a value, only the later view stays in the map,
     * and the click handler's reset never reaches the earlier one.
     */
    var itemViews: MutableMap<String, QuestionOptionItemView> = HashMap()

    init {
        orientation = LinearLayout.VERTICAL
    }

    fun bindProps(props: QuestionProps) {
        val formatter = props.formatter
        val question = props.question
        // The question must have at least one input; only the first is used, and an empty list
        // throws here.
        val input = question.inputs[0]
        val options = question.options

        // formatter must be set; the !! throws if it is null.
        val userInput = formatter!!.userInputs[input.id]
        val answerText = userInput?.answerText

        for (option in options) {
            val optionView = QuestionOptionItemView(context)
            optionView.bind(option, props)
            itemViews[option.value] = optionView

            if (option.value == answerText) {
                optionView.setSelectedState()
            }

            addView(optionView)

            // With autoAdvance on, no click handler is attached here; the row is still bound and
            // can still show its stored selection.
            if (formatter.autoAdvance) {
                continue
            }

            optionView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The answer is read again at click time, so an attachment uploaded after
                    // binding counts.
                    val answer = formatter.getUserInput(input.id)

                    // An attachment has to be uploaded before an option can be chosen
                    if (answer?.attachments.isNullOrEmpty() && question.maxAttachmentsCount > 0) {
                        val builder = AlertDialog.Builder(context)
                        builder.setCancelable(false)
                        builder.setMessage("请先上传附件")
                        builder.setPositiveButton("确定", NoopDialogListener)
                        builder.show()

                        return
                    }

                    // Every row is reset before the new value is reported, so only the choice made
                    // next can stay marked.
                    for (itemView in itemViews.values) {
                        itemView.setDefaultState()
                    }

                    optionView.onUserInput?.invoke(input, option.value)
                }
            })
        }
    }

    fun dispatchEvent(event: Testable) {
        for (i in 0 until childCount) {
            val view = getChildAt(i)
            if (view is QuestionOptionItemView) {
                view.onStatusEvent(event)
            }
        }
    }
}
