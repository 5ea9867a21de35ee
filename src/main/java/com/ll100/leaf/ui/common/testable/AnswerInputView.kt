/*
 * A centered horizontal row that inflates bg_input_view into itself and shows an answer string.
 * The views are bound lazily by id, so they resolve only after the init block has inflated the
 * layout. setAnswer sets the text and, on API 21 or later, also a bundled font.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.ll100.bang_english.R
import com.ll100.leaf.ui.common.widget.MarqueeTextView
import com.ll100.leaf.utils.FontUtils
import kotterknife.bindView

class AnswerInputView(context: Context) : LinearLayout(context) {
    val answerTextView: MarqueeTextView by bindView(R.id.input_answer_text)
    val answerBlankView: View by bindView(R.id.input_answer_blank)

    init {
        gravity = Gravity.CENTER
        setFocusableInTouchMode(false);

        LayoutInflater.from(context).inflate(R.layout.bg_input_view, this)
    }

    fun setAnswer(answer: String?) {
        answerTextView.text = answer
        if (Build.VERSION.SDK_INT >= 21) {
            answerTextView.typeface = FontUtils.getTypeface("fonts/Noto-Sans-SC-Regular.otf", context)
        }
    }

}
