/*
 * Represents a courseware package as a level-1 expandable row whose children are CoursewareItem
 * rows. It keeps its own selection flag and renders only the package name, with the check icon
 * hidden.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model.CoursewarePackage
import com.ll100.leaf.model.Mappable

class TextbookItem(val textbook: CoursewarePackage, private var isSelected: Boolean) : AbstractExpandableItem<CoursewareItem>(), SelectableItem, Mappable {
  override fun getLevel(): Int {
    return 1
  }

  companion object {
    /**
     * The item type that every TextbookItem reports through textbookItemType.
     */
    private var SUB_TEXTBOOK = 106

    val textbookItemType: Int
      get() {
        return SUB_TEXTBOOK
      }
  }

  override fun getItemType(): Int {
    return textbookItemType
  }

  override fun isSelected(): Boolean {
    return isSelected
  }

  override fun setSelected(isSelected: Boolean) {
    this.isSelected = isSelected
  }

  override fun render(title: TextView, check: ImageView) {
    title.text = textbook.name
    check.visibility = View.GONE
  }
}
