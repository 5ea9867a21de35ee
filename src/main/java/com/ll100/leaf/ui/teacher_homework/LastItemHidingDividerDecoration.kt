/*
 * Removes the divider after the adapter's final item by giving it an empty offset rectangle. Every
 * other item keeps the offsets that DividerItemDecoration computes.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

class LastItemHidingDividerDecoration(context: Context, orientation: Int) : DividerItemDecoration(context, orientation) {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val itemPosition = parent.getChildAdapterPosition(view)
        val totalItemCount = parent.adapter?.itemCount ?: 0

        // With no adapter the count is 0, so only a view with no adapter position (-1) matches
        // this test.
        if (itemPosition == totalItemCount - 1) { // 最后一项
            outRect.setEmpty()
        } else {
            super.getItemOffsets(outRect, view, parent, state)
        }
    }
}
