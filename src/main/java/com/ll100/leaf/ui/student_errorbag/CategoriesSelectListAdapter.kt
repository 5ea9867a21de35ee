/*
 * Renders each question category as a row showing its name, its error-bag question count and a
 * check or uncheck image. The image depends on whether the category's id is in the selected-id
 * list passed in.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.ui.common.widget.DataListAdapter

class CategoriesSelectListAdapter(questionCategories: List<QuestionCategory>,
                                  private val questionCategoryIds: ArrayList<Long>) : DataListAdapter<QuestionCategory>(questionCategories) {

    init {
        setItemLayoutId(R.layout.errorbag_select_stat_group_item)
    }

    override fun bindItemView(context: Context, convertView: View, questionCategory: QuestionCategory) {
        val nameView = convertView.findViewById<TextView>(R.id.errorbag_select_stat_group_item_name)
        nameView.text = questionCategory.name

        val countView = convertView.findViewById<TextView>(R.id.errorbag_select_stat_group_item_count)
        countView.text = questionCategory.errorbagQuestionsCount.toString()

        val statusView = convertView.findViewById<ImageView>(R.id.errorbag_select_stat_group_item_status)
        // A linear scan of the selected ids. A category whose id is absent, including when the
        // list is empty, gets the unchecked image.
        if (questionCategoryIds.contains(questionCategory.id)) {
            statusView.setImageResource(R.drawable.select_check)
        } else {
            statusView.setImageResource(R.drawable.select_uncheck)
        }
    }
}
