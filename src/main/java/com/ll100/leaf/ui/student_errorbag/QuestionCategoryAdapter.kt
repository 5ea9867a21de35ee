package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.widget.TextView
import c.d.a.c.a.c_2
import c.d.a.c.a.e_2
import com.ll100.bang_english.R
import com.ll100.leaf.model.QuestionCategory

class QuestionCategoryAdapter(questionCategories: ArrayList<QuestionCategory>)
    : c_2<QuestionCategory, e_2>(R.layout.errorbag_stat_group_item, questionCategories) {

    /**
     * Binds one category row: its name and the count of its errorbag questions.
     */
    override fun a(holder: e_2, questionCategory: QuestionCategory) {
        val itemView = holder.itemView
        val titleTextView = itemView.findViewById<TextView>(R.id.errorbag_stat_group_item_name)
        titleTextView.text = questionCategory.name

        val countTextView = itemView.findViewById<TextView>(R.id.errorbag_stat_group_item_count)
        countTextView.text = questionCategory.errorbagQuestionsCount.toString()

        val dividerView = itemView.findViewById<View>(R.id.divider_view)
        // Hides the divider on the last row; equality uses QuestionCategory.equals, so an equal
        // earlier item also loses its divider. Views are reused and the divider is never set back
        // to visible, so a recycled row can keep it hidden.
        if (b().last() == questionCategory) {
            dividerView.visibility = View.GONE
        }
    }
}
