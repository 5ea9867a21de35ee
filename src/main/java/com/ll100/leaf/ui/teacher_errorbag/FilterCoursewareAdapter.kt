/*
 * Draws a tree of SelectableItem rows as one flat list, with a layout per item type, a check image
 * for selection and an arrow that expands or collapses rows with sub items. Selection state lives
 * on the items themselves. A tap on an unselected check clears every other selection first, and
 * the whole list is then redrawn so each row's check image matches its item.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_english.R
import java.util.LinkedList

class FilterCoursewareAdapter(private val items: LinkedList<SelectableItem>) : com.chad.library.adapter.base.BaseMultiItemQuickAdapter<SelectableItem, com.chad.library.adapter.base.BaseViewHolder>(items) {
    init {
        // Maps each item type to a row layout: UnitModuleItem, TextbookItem2 and GroupItem share
        // the primary layout, UnitItem and TextbookItem the secondary one, and CoursewareItem the
        // third.
        addItemType(UnitModuleItem.unitModuleType, R.layout.fragment_teacher_filter_primary_courseware_item)
        addItemType(UnitItem.TYPE, R.layout.fragment_teacher_filter_secondary_courseware_item)

        addItemType(TextbookItem2.TYPE, R.layout.fragment_teacher_filter_primary_courseware_item)
        addItemType(TextbookItem.textbookItemType, R.layout.fragment_teacher_filter_secondary_courseware_item)

        addItemType(CoursewareItem.coursewareItemType, R.layout.fragment_teacher_filter_thirdary_courseware_item)
        addItemType(GroupItem.TYPE, R.layout.fragment_teacher_filter_primary_courseware_item)
    }

    /**
     * Clears selection on every item in the list passed in, including sub items of collapsed groups.
     */
    fun clearSelection() {
        for (item in items) {
            clearItem(item)
        }
    }

    /**
     * Takes Any? because sub item lists are read through a star-projected type; recursion clears
     * every nested level, such as a module, its units and their coursewares.
     */
    private fun clearItem(item: Any?) {
        if (item is SelectableItem) {
            item.setSelected(false)
        }
        if (item is com.chad.library.adapter.base.entity.AbstractExpandableItem<*>) {
            item.subItems?.forEach { clearItem(it) }
        }
    }

    override fun convert(holder: com.chad.library.adapter.base.BaseViewHolder, item: SelectableItem) {
        val check = holder.itemView.findViewById<ImageView>(R.id.check)
        val title = holder.itemView.findViewById<TextView>(com.ll100.bang_english.R.id.title)
        val indicator = holder.itemView.findViewById<ImageView>(R.id.indicator)

        item.render(title, check)

        // bindCheck runs after render, so the check image it sets replaces any that render may
        // have set.
        bindCheck(item, check)

        if (item is com.chad.library.adapter.base.entity.AbstractExpandableItem<*>) {
            bindExpand(item, indicator, holder)
        }
    }

    private fun bindCheck(item: SelectableItem, check: ImageView) {
        if (item.isSelected()) {
            check.setImageResource(R.drawable.select_check)
        } else {
            check.setImageResource(R.drawable.select_uncheck)
        }
        // Tapping a selected check only deselects it; tapping an unselected one clears all
        // selections before selecting it. A full notifyDataSetChanged is needed because rows other
        // than this one may have lost their check.
        check.setOnClickListener {
            if (item.isSelected()) {
                item.setSelected(false)
            } else {
                clearSelection()
                item.setSelected(true)
            }
            notifyDataSetChanged()
        }

    }

    private fun bindExpand(item: com.chad.library.adapter.base.entity.AbstractExpandableItem<*>, indicator: ImageView, holder: com.chad.library.adapter.base.BaseViewHolder) {
        // The arrow is hidden for groups without sub items, so they cannot be expanded from here.
        if (item.hasSubItem()) {
            indicator.visibility = View.VISIBLE
        } else {
            indicator.visibility = View.GONE
        }

        if (item.isExpanded) {
            indicator.setImageResource(R.drawable.arrow_up)
        } else {
            indicator.setImageResource(R.drawable.arrow_down)
        }

        // The position is read from the holder at tap time rather than captured at bind time,
        // because expanding or collapsing rows above shifts later positions.
        indicator.setOnClickListener {
            if (item.isExpanded) {
                collapse(holder.adapterPosition)
            } else {
                expand(holder.adapterPosition)
            }
        }
    }
}
