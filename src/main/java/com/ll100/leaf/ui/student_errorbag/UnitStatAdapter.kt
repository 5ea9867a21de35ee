/*
 * Binds each unit row with its name and errorbag question count, and hides the divider under the
 * row that matches the last item of the adapter's data.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.widget.TextView

import com.ll100.bang_english.R
import com.ll100.leaf.model.Unit2

class UnitStatAdapter(unitModuleList: List<Unit2>) :
    com.chad.library.adapter.base.BaseQuickAdapter<Unit2, com.chad.library.adapter.base.BaseViewHolder>(
        R.layout.errorbag_stat_group_item,
        unitModuleList
    ) {
    override fun convert(holder: com.chad.library.adapter.base.BaseViewHolder, unit: Unit2) {
        val view = holder.itemView
        val title = view.findViewById<TextView>(R.id.errorbag_stat_group_item_name)
        title.text = unit.name
        val count = view.findViewById<TextView>(R.id.errorbag_stat_group_item_count)
        count.text = unit.errorbagQuestionsCount.toString()

        val divider = view.findViewById<View>(R.id.divider_view)
        // data is non-empty whenever an item is bound, so last() has an element, and the check
        // uses Unit2 equality rather than position.
        if (data.last() == unit) {
            divider.visibility = View.GONE
        }

    }
}
