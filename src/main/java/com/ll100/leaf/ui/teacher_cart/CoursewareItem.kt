package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import c.d.a.c.a.h.c_2

/**
 * Selection state lives on the item, so it survives view recycling.
 */
interface CoursewareItem : c_2 {
  var isSelected: Boolean

  fun render(titleView: TextView, checkView: ImageView)
}
