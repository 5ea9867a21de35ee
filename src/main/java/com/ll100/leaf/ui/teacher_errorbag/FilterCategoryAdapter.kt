/*
 * Binds a sectioned list of question categories. Header rows show their header text. Item rows
 * show the category name, with a check mark when the category matches the one passed in as
 * selected, and a tap hands that category to onClick.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.model.QuestionCategory
import java.util.LinkedList

/**
 * selected is fixed at construction, so the check marks change only when a new adapter is built
 * with another selection.
 */
class FilterCategoryAdapter(entities: LinkedList<CategoryItem>, private val selected: QuestionCategory?, val onClick: (QuestionCategory) -> Unit) : com.chad.library.adapter.base.BaseSectionQuickAdapter<CategoryItem, com.chad.library.adapter.base.BaseViewHolder>(R.layout.fragment_teacher_filter_category_item, R.layout.fragment_teacher_filter_category_header, entities) {

    override fun convertHead(helper: com.chad.library.adapter.base.BaseViewHolder, item: CategoryItem) {
        val view = helper.itemView

        view.findViewById<TextView>(com.ll100.bang_english.R.id.title).text = item.header
    }

    override fun convert(helper: com.chad.library.adapter.base.BaseViewHolder, item: CategoryItem) {
        val view = helper.itemView

        view.findViewById<TextView>(com.ll100.bang_english.R.id.title).text = item.t.name

        val check = view.findViewById<ImageView>(R.id.check)
        // Matching is by id, so a different instance with the same id still shows as checked.
        if (selected != null && selected.id == item.t.id) {
            check.visibility = View.VISIBLE
        } else {
            check.visibility = View.GONE
        }

        view.setOnClickListener {
            onClick(item.t)
        }
    }

}
