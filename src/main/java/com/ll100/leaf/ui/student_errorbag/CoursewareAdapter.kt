/*
 * Lists coursewares through BaseQuickAdapter, showing each courseware's name and error-bag
 * question count in the errorbag_stat_group_item layout. The divider is hidden under the final
 * entry.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.model.Courseware2

class CoursewareAdapter(coursewares: List<Courseware2>) :
    BaseQuickAdapter<Courseware2, BaseViewHolder>(R.layout.errorbag_stat_group_item, coursewares) {

    override fun convert(holder: BaseViewHolder, courseware: Courseware2) {
        val nameView = holder.itemView.findViewById<TextView>(R.id.errorbag_stat_group_item_name)
        nameView.text = courseware.name

        val countView = holder.itemView.findViewById<TextView>(R.id.errorbag_stat_group_item_count)
        countView.text = courseware.errorbagQuestionsCount.toString()

        // The last item has no divider below it
        val lineView = holder.itemView.findViewById<View>(R.id.divider_view)
        // The check uses ==, that is Courseware2.equals, against the last element of the adapter's
        // data. The view is only ever set to GONE here.
        if (data.last() == courseware) {
            lineView.visibility = View.GONE
        }
    }
}
