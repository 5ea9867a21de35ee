/*
 * Wraps a Courseware2 as a selectable entry that reports a fixed item type, shows the courseware
 * name and holds a mutable selection flag.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.widget.ImageView
import android.widget.TextView

import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Mappable

class CoursewareItem(val courseware: Courseware2, private var isSelected: Boolean) : SelectableItem, Mappable {
    override fun getItemType(): Int {
        return coursewareItemType
    }

    /**
     * Only the title is set; the check image is left unchanged.
     */
    override fun render(title: TextView, check: ImageView) {
        title.text = this.courseware.name
    }

    override fun isSelected(): Boolean {
        return isSelected
    }

    override fun setSelected(isSelected: Boolean) {
        this.isSelected = isSelected
    }

    companion object {
        private var COURSEWARE = 104
        val coursewareItemType: Int
            get() = COURSEWARE
    }
}
