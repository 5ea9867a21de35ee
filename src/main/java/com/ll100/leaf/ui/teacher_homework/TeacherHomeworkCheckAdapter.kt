/*
 * Builds the row views for the teacher's homework-check screen by sending each page to a visitor
 * inside render. Question pages get a check list view wired to the unchecked-answer-sheet mapping
 * and the question click callback. HTML entry items get a primary or secondary header layout.
 * Plain and suite pages use the visitor's default handling, and each result is handed back through
 * the ValueHolder the caller passes in.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ll100.bang_english.R
import com.ll100.leaf.model.ValueHolder
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.ui.common.testable.HtmlEntryItem
import com.ll100.leaf.ui.common.testable.Page
import com.ll100.leaf.ui.common.testable.PageVisitor
import com.ll100.leaf.ui.common.testable.QuestionPage
import com.ll100.leaf.ui.common.testable.SuitePage

class TeacherHomeworkCheckAdapter(pages: ArrayList<Page>, val uncheckedAnswerSheetsMapping: Map<Long, Set<PaperAttempt>>, val clickQuestionItemAction: (PaperElement) -> Unit) :
    PageAdapter(pages) {
  override fun render(page: Page, parent: ViewGroup, result: ValueHolder<View>) {
    // accept runs the visitPage overload that matches the page's runtime type, and only that
    // overload decides what goes into result.value.
    page.accept(object : PageVisitor {
      override fun visitPage(page: Page) {
        super.visitPage(page)
      }

      override fun visitPage(page: SuitePage) {
        super.visitPage(page)
      }

      override fun visitPage(page: QuestionPage) {
        // attachToRoot is false, so the inflated view is returned rather than added to parent,
        // leaving its placement to the caller.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.homework_check_preview_list, parent, false) as HomeworkCheckListView
        view.setup(uncheckedAnswerSheetsMapping, clickQuestionItemAction)
        result.value = view
      }
      override fun visitPage(item: HtmlEntryItem) {
        // A primary heading gets the main header layout, and every other entry item falls through
        // to the secondary header.
        if (item.isPrimaryHeading) {
          result.value = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_header, parent, false)
        } else {
          result.value = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_secondary_header, parent, false)
        }
      }
    })
  }
}
