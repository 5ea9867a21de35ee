/*
 * Footer under a question that shows one message line and, optionally, a revision label. The
 * layout is inflated into the view itself in the constructor, so both bound text views exist once
 * construction ends. Callers choose between setMessage (colored text with a custom font),
 * setPlainMessage (text only) and setStatusMessage, which adds a colored correctness suffix and
 * shows or hides the revision label.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.os.Build
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.model.AnswerSheetItem
import com.ll100.leaf.model.InputStatus
import com.ll100.leaf.model.RevisionState
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.utils.FontUtils
import kotterknife.bindView

class QuestionFooterView : LinearLayout {
    val messageTextView: TextView by bindView(R.id.question_footer_message)
    val endTextView: TextView by bindView(R.id.question_footer_revise)

    constructor(context: Context?) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.question_footer_label_view, this)
    }

    fun setMessage(text: String) {
        messageTextView.text = text
        messageTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_correct))
        // The custom font is applied only on Lollipop and above, while older devices keep the
        // default typeface but still get the text and color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            messageTextView.typeface = FontUtils.getTypeface("fonts/Noto-Sans-SC-Regular.otf", context)
        }
    }

    fun setPlainMessage(text: String) {
        messageTextView.text = text
    }

    fun setStatusMessage(text: String, input: UserInput?, item: AnswerSheetItem?) {
        val sb = SpannableStringBuilder()
        val ss1 = SpannableString(text)
        sb.append(ss1)
        // Only the correct and wrong statuses add a suffix; a null input or any other status
        // leaves the text as given.
        if (input?.status ==  InputStatus.correct) {
            val ss2 = SpannableString("   回答正确")
            ss2.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.question_stat_correct)), 0, ss2.length, 0)
            sb.append(ss2)
        } else if (input?.status == InputStatus.wrong) {
            val ss2 = SpannableString("   回答错误")
            ss2.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.question_stat_wrong)), 0, ss2.length, 0)
            sb.append(ss2)
        }
        messageTextView.text = sb

        // A null item hides the revision label entirely; for a non-null item, any state other than
        // pending shows as revised.
        if (item != null) {
            endTextView.visibility = VISIBLE
            endTextView.text = if (item.state == RevisionState.pending) "未订正" else "已订正"
        } else {
            endTextView.visibility = View.GONE
        }
    }
}
