/*
 * Contract for list rows that keep their own selection flag and draw their own title and check
 * icon.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.MultiItemEntity

interface CoursewareItem : MultiItemEntity {
  var isSelected: Boolean

  fun render(titleView: TextView, checkView: ImageView)
}
