/*
 * Points the library's load-more footer base class at this app's footer layout and at the child
 * views for its loading, failed and ended states.
 */
package com.ll100.leaf.ui.common.widget

import com.ll100.bang_english.R

/**
 * Layout and view ids of the load-more footer.
 */
class LoadMoreView : app.adapter.loadmore.LoadMoreView()  {

  override fun getLayoutId(): Int {
    return R.layout.load_more_view
  }

  override fun getLoadEndViewId(): Int {
    return R.id.load_more_load_end_view
  }

  override fun getLoadFailViewId(): Int {
    return R.id.load_more_load_fail_view
  }

  override fun getLoadingViewId(): Int {
    return R.id.load_more_loading_view
  }

}
