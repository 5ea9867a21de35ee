/*
 * Binds each unit row of an error-bag selection list. It shows the unit's name and its error-bag
 * question count, and marks the row checked when the unit's id is in unitIds. The adapter keeps
 * the caller's list reference rather than a copy, so selection changes made elsewhere show on the
 * next bind.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.widget.DataListAdapter

class ErrorbagStatGroupAdapter(
    unitModuleList: List<Unit2>,
    private val unitIds: ArrayList<Long>
) :
    DataListAdapter<Unit2>(unitModuleList) {

    init {
        setItemLayoutId(R.layout.errorbag_select_stat_group_item)
    }

    override fun bindItemView(context: Context, convertView: View, unit: Unit2) {
        val titleTextView =
            convertView.findViewById<TextView>(R.id.errorbag_select_stat_group_item_name)
        titleTextView.text = unit.name

        val countTextView =
            convertView.findViewById<TextView>(R.id.errorbag_select_stat_group_item_count)
        countTextView.text = unit.errorbagQuestionsCount.toString()

        val moduleStatusImageView =
            convertView.findViewById<ImageView>(R.id.errorbag_select_stat_group_item_status)

        // The check is a linear search of unitIds. Both branches set an image, so a reused view
        // never keeps the previous row's icon.
        if (unitIds.contains(unit.id)) {
            moduleStatusImageView.setImageResource(R.drawable.select_check)
        } else {
            moduleStatusImageView.setImageResource(R.drawable.select_uncheck)
        }
    }

}
