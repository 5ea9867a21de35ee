/*
 * An expandable row that keeps its own selection flag and shows the textbook's name.
 * FilterCoursewareActivity reads that flag and returns the textbook when it is set.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model.CoursewarePackage
import com.ll100.leaf.model.Mappable

/**
 * Top level of the expandable textbook list; its children are the CoursewareItem entries of the
 * textbook. Unlike TextbookItem, which sits below a group, this row can be selected itself.
 */
class TextbookItem2(val textbook: CoursewarePackage, private var selected: Boolean) : AbstractExpandableItem<CoursewareItem>(), SelectableItem, Mappable {

    override fun isSelected(): Boolean {
        return selected
    }

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    /**
     * The button view is left untouched.
     */
    override fun render(title: TextView, button: ImageView) {
        title.text = textbook.name
    }

    /**
     * TYPE differs from the types of GroupItem and UnitItem, which lets the adapter tell the rows
     * apart.
     */
    override fun getItemType(): Int {
        return TYPE
    }

    override fun getLevel(): Int {
        return 0
    }

    companion object {
        const val TYPE = 103
    }
}
