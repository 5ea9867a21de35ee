/*
 * Shows a list of error messages in one text view, one per line, and hides the view when there is
 * nothing to show.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_english.R

class ErrorMessageView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_error_message, this)
    }

    val errorMessageTextView get() = findViewById<TextView>(R.id.publish_error_message)

    fun showErrors(messages: List<String>) {
        // ["a", "b"] becomes "_ a\n_ b"; each item adds a visible prefix, so only an empty list
        // yields a blank string and hides the view.
        val errorMessages = messages.joinToString("\n", transform = { "_ $it" })
        if (errorMessages.isNotBlank()) {
            errorMessageTextView.visibility = View.VISIBLE
            errorMessageTextView.text = errorMessages
        } else {
            errorMessageTextView.visibility = View.GONE
        }
    }
}
