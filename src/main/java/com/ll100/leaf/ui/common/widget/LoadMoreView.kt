package com.ll100.leaf.ui.common.widget

import c.d.a.c.a.j.a_2
import com.ll100.bang_english.R

/**
 * Layout and view ids of the load-more footer.
 */
class LoadMoreView : a_2()  {

  override fun a(): Int {
    return R.layout.load_more_view
  }

  override fun b(): Int {
    return R.id.load_more_load_end_view
  }

  override fun c(): Int {
    return R.id.load_more_load_fail_view
  }

  override fun e(): Int {
    return R.id.load_more_loading_view
  }

}
