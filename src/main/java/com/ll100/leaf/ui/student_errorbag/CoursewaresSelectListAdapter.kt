/*
 * Renders each courseware as a selectable row with its name, its error-bag question count and a
 * check or uncheck image. The image reflects whether the courseware's id appears in the
 * selected-id list supplied by the caller.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.ui.common.widget.DataListAdapter

/**
 * coursewareIds is kept by reference. Changes the caller makes to it appear in the check images on
 * the next bind.
 */
class CoursewaresSelectListAdapter(coursewares: List<Courseware2>, private val coursewareIds: ArrayList<Long>) :
    DataListAdapter<Courseware2>(coursewares) {

    init {
        setItemLayoutId(R.layout.errorbag_select_stat_group_item)
    }

    override fun bindItemView(context: Context, convertView: View, courseware: Courseware2) {
        val nameView = convertView.findViewById<TextView>(R.id.errorbag_select_stat_group_item_name)
        nameView.text = courseware.name

        val countView = convertView.findViewById<TextView>(R.id.errorbag_select_stat_group_item_count)
        countView.text = courseware.errorbagQuestionsCount.toString()

        val statusView = convertView.findViewById<ImageView>(R.id.errorbag_select_stat_group_item_status)
        // Checked only when the id is present. An empty list leaves every row unchecked.
        if (coursewareIds.contains(courseware.id)) {
            statusView.setImageResource(R.drawable.select_check)
        } else {
            statusView.setImageResource(R.drawable.select_uncheck)
        }
    }
}
