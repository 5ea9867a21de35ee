/*
 * Shows a question's summary content and, when the summary is tapped, hides it and shows the
 * detailed parts instead. The layout is inflated in init, and populateViews fills both layouts;
 * each call adds another pair of views.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.model.BaseEntity
import com.ll100.leaf.model.ContentElement
import com.ll100.leaf.model.FormattedPart
import com.ll100.leaf.utils.ScreenUtils
import kotterknife.bindView
import org.jetbrains.anko.dip

class QuestionDetailsView(context: Context, val summary: List<ContentElement>, val children: List<FormattedPart>) : RelativeLayout(context) {
  init {
    LayoutInflater.from(context).inflate(R.layout.question_content_details_view, this)
  }

  /**
   * Looked up on first access, after init has already inflated the layout.
   */
  val summaryLayout: LinearLayout by bindView(R.id.detail_summary_layout)
  val childrenLayout: LinearLayout by bindView(R.id.detail_children_layout)

  fun populateViews() {
    // The summary elements become the children of a single BaseEntity, so they can be bound as a
    // one-item list.
    val detail = BaseEntity().apply { children = summary }
    // Content width is the screen width minus 25dp.
    val width = ScreenUtils.getScreenWidth(context) - context.dip(25)
    val summaryView = ExplanationView(context)

    val colors = ContextCompat.getColor(context, R.color.question_input_color)
    summaryView.bind(listOf(detail), TextStyle(17f, width, -1L, colors))
    summaryLayout.addView(summaryView)

    val detailColor = ContextCompat.getColor(context, R.color.testable_text_color)
    val style = TextStyle(17f, width, -1L, detailColor)
    val detailView = ExplanationView(context)
    detailView.bind(children, style)
    childrenLayout.addView(detailView)

    // Only the summary takes the tap, and there is no handler that switches back.
    summaryView.onItemClick = {
      summaryLayout.visibility = GONE
      childrenLayout.visibility = VISIBLE
    }
  }
}
