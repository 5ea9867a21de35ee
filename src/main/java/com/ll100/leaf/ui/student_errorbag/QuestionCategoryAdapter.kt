/*
 * Binds each question category to a list row that shows its name and error-bag question count.
 * Rows come from errorbag_stat_group_item, and only the last row hides its divider.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.model.QuestionCategory

class QuestionCategoryAdapter(questionCategories: ArrayList<QuestionCategory>)
    : BaseQuickAdapter<QuestionCategory, BaseViewHolder>(R.layout.errorbag_stat_group_item, questionCategories) {

    override fun convert(holder: BaseViewHolder, questionCategory: QuestionCategory) {
        val itemView = holder.itemView
        val titleTextView = itemView.findViewById<TextView>(R.id.errorbag_stat_group_item_name)
        titleTextView.text = questionCategory.name

        val countTextView = itemView.findViewById<TextView>(R.id.errorbag_stat_group_item_count)
        countTextView.text = questionCategory.errorbagQuestionsCount.toString()

        val dividerView = itemView.findViewById<View>(R.id.divider_view)
        // The check uses equality with the adapter's last item, not position, so any row equal to
        // that last category hides its divider.
        if (data.last() == questionCategory) {
            dividerView.visibility = View.GONE
        }
    }
}
