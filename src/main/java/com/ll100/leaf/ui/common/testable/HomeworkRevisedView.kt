/*
 * A compound view that inflates view_homework_revised into itself and reports the revision
 * progress of a list of question revisions, both as text and as a percentage bar.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.account.QuestionRevision
import com.ll100.leaf.model.RevisionState
import kotterknife.bindView

class HomeworkRevisedView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
  init {
    LayoutInflater.from(context).inflate(R.layout.view_homework_revised, this)
  }

  val reviseText: TextView by bindView(R.id.revise_text)
  val processBar: ProgressBar by bindView(R.id.homework_textable_progress)
  val startReviseTextView: TextView by bindView(R.id.answer_sheet_status_titile)

  fun setRevisionItems(revisionItems: List<QuestionRevision>) {
    val revisionCount = revisionItems.count { i -> i.state == RevisionState.revised }
    val totalCount = revisionItems.size
    reviseText.text = "已订正 ${revisionCount}/${totalCount}, 还需要订正 ${totalCount - revisionCount} 题"
    // Integer division rounds down, so 2 of 3 revised gives 66; an empty list shows 0 instead of
    // dividing by zero.
    processBar.progress = if (totalCount == 0) 0 else revisionCount * 100 / totalCount
  }
}
