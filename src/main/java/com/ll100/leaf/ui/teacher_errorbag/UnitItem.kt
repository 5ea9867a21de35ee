/*
 * An expandable row that holds a unit and its own selection flag, and shows the unit's name. The
 * confirm actions of both filter screens read this flag.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.model.Unit2

/**
 * Second level of the expandable unit list, below a UnitModuleItem; its children are the
 * CoursewareItem entries of the unit.
 */
class UnitItem(val unit: Unit2, private var selected: Boolean) : AbstractExpandableItem<CoursewareItem>(), SelectableItem, Mappable {

    override fun isSelected(): Boolean {
        return selected
    }

    /**
     * The first value comes from the constructor; CartFilterBySchoolbookActivity passes true for
     * the unit whose id matches the passed unit.
     */
    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    override fun render(title: TextView, button: ImageView) {
        title.text = unit.name
    }

    override fun getItemType(): Int {
        return TYPE
    }

    override fun getLevel(): Int {
        return 1
    }

    companion object {
        const val TYPE = 102
    }
}
