/*
 * Level-0 expandable row for a courseware unit module, with UnitItem children. It keeps its own
 * selected flag and reports UNIT_MODULE as its adapter item type.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.Mappable

class UnitModuleItem(val unitModule: CoursewareUnits, private var selected: Boolean) : AbstractExpandableItem<UnitItem>(), SelectableItem, Mappable {

    override fun isSelected(): Boolean {
        return selected
    }

    /**
     * Draws only the module name; the check image is left as it is.
     */
    override fun render(title: TextView, check: ImageView) {
        title.text = unitModule.name
    }

    override fun getItemType(): Int {
        return UNIT_MODULE
    }

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    override fun getLevel(): Int {
        return 0
    }


    companion object {
        private var UNIT_MODULE = 101

        val unitModuleType: Int
            get() = UNIT_MODULE
    }
}
