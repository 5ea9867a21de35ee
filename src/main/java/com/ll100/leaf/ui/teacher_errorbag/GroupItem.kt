/*
 * An expandable row that keeps its own selection flag and shows only the group's name.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model.CoursewarePackage
import com.ll100.leaf.model.Mappable

/**
 * Top level of the grouped textbook list: a grouping name with its textbooks, whose rows
 * (TextbookItem) are added as children.
 */
class GroupItem(val group: Pair<String, List<CoursewarePackage>>, private var selected: Boolean) : AbstractExpandableItem<TextbookItem>(), SelectableItem, Mappable {

    override fun isSelected(): Boolean {
        return selected
    }

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    /**
     * Only the title is set; the button view is left as it is.
     */
    override fun render(title: TextView, button: ImageView) {
        title.text = group.first
    }

    /**
     * TYPE differs from the types of the other rows, so the adapter can tell a group row apart.
     */
    override fun getItemType(): Int {
        return TYPE
    }

    /**
     * Level 0 puts this row at the top of the tree.
     */
    override fun getLevel(): Int {
        return 0
    }

    companion object {
        const val TYPE = 105
    }
}
