/*
 * Binds each paper element to a list row that shows its question number and question type, the
 * number of unchecked attempts stored for that question's id, and a click handler that passes the
 * element to clickQuestionItemAction.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.view.View
import android.widget.TextView

import com.ll100.bang_english.R
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.ui.common.widget.DataListAdapter

class HomeworkCheckDetailAdapter(testPaperEntries: List<PaperElement>, uncheckedAnswerSheetsMapping: Map<Long, Set<PaperAttempt>>, val clickQuestionItemAction: (item: PaperElement) -> Unit) :
  DataListAdapter<PaperElement>(testPaperEntries) {
  private val uncheckedAnswerSheets: Map<Long, Set<PaperAttempt>> = uncheckedAnswerSheetsMapping

  init {
    setItemLayoutId(R.layout.homework_check_detail_item)
  }

  override fun bindItemView(context: Context, convertView: View, testPaperEntry: PaperElement) {
    val titleTextView: TextView = convertView.findViewById(R.id.homework_check_title)
    val studentAmountTextView = convertView.findViewById(R.id.homework_check_student_amount) as TextView
    titleTextView.text = "${testPaperEntry.questionNo}.  ${testPaperEntry.question!!.getTypeText()}"
    // The lookup uses the question's id, not the element's. Every element must have a non-null
    // question or the !! throws. An id missing from the map leaves the count text as the literal
    // null.
    val selectedAnswerSheets = this.uncheckedAnswerSheets.get(testPaperEntry.question!!.id)
    studentAmountTextView.text = "${selectedAnswerSheets?.size}"
    convertView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        clickQuestionItemAction.invoke(testPaperEntry)
      }
    })
  }
}
