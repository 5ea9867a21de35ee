/*
 * Only inflates its fixed layout into itself; it has no state or methods, so whoever places it
 * controls its visibility.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.ll100.bang_english.R

/**
 * Notice shown on a result screen while the server is still grading the answers.
 */
class AnswerSheetStatusView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_answer_sheet_status, this)
    }
}
