/*
 * A collapsible panel. setup adds the given views into its content area and makes the title row
 * toggle between expanded and collapsed. Each toggle swaps the title between showing and closing
 * the correct answer and flips the arrow icon.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import kotterknife.bindView
import net.cachapa.expandablelayout.ExpandableLayout

class InterpretationToggle(context: Context?) : LinearLayout(context) {
  init {
    LayoutInflater.from(context).inflate(R.layout.view_interpretation_toggle_button, this)
  }

  val titleLayout: LinearLayout by bindView(R.id.question_suite_title_layout)
  val contentLayout: LinearLayout by bindView(R.id.question_suite_content_layout)
  val expandableLayout: ExpandableLayout by bindView(R.id.expandable_layout)
  val arrowImage: ImageView by bindView(R.id.question_suite_arrow_image)
  /**
   * These lookups resolve against the layout inflated in init.
   */
  val titleTextView: TextView by bindView(com.ll100.bang_english.R.id.title)

  /**
   * Each call adds the views again and replaces the title's click listener.
   */
  fun setup(views: List<LinearLayout>) {
    views.forEach {
      contentLayout.addView(it)
    }

    titleLayout.setOnClickListener {
      // Reads the current state on each click, so the label and arrow follow the layout's real
      // state. The text before the first click comes from the layout.
      if (expandableLayout.isExpanded) {
        expandableLayout.collapse()
        titleTextView.text = "显示正确答案"
        arrowImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_down))
      } else {
        expandableLayout.expand()
        titleTextView.text = "关闭正确答案"
        arrowImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow_up))
      }
    }
  }
}
