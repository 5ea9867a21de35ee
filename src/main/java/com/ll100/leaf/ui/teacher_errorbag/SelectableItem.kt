/*
 * Contract for multi-type list rows that keep their own selected flag and draw themselves into a
 * title view and an image view.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.MultiItemEntity

interface SelectableItem : MultiItemEntity {
    fun isSelected(): Boolean
    fun render(title: TextView, button: ImageView)
    fun setSelected(selected: Boolean)
}
