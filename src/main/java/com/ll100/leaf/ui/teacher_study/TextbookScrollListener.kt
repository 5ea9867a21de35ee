package com.ll100.leaf.ui.teacher_study

import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the activity's pull-to-refresh in step with this list's scroll position.
 */
class TextbookScrollListener(private val activity: TextbookByUnitActivity) : RecyclerView.OnScrollListener() {
  override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
    // Pull-to-refresh is only enabled while the list is at its top
    activity.swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
  }
}
