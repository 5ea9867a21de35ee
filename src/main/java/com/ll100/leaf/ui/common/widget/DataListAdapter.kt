/*
 * Base list adapter over a replaceable list. A subclass sets an item layout id. getView reuses the
 * recycled view or inflates that layout, then hands it with the item to bindItemView. setDataList
 * swaps the data and refreshes the list.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

abstract class DataListAdapter<T>(
  private var dataList: List<T>
) : BaseAdapter() {
  /**
   * Stays 0 until a subclass calls setItemLayoutId, and createItemView inflates it, so it must be
   * set before the first getView.
   */
  private var itemViewId: Int = 0
  
  protected fun setItemLayoutId(id: Int) {
    itemViewId = id
  }

  override fun getCount(): Int {
    return dataList.size
  }

  override fun getItem(position: Int): T {
    return dataList[position]
  }

  /**
   * Ids are just positions, so they do not follow items across setDataList changes.
   */
  override fun getItemId(position: Int): Long {
    return position.toLong()
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    val view = convertView ?: createItemView(parent)
    val context = view.context
    bindItemView(context, view, getItem(position))
    return view
  }

  fun createItemView(parent: ViewGroup): View {
    return LayoutInflater.from(parent.context).inflate(itemViewId, parent, false)
  }

  abstract fun bindItemView(context: Context, view: View, item: T)

  fun setDataList(dataList: List<T>) {
    this.dataList = dataList
    this.notifyDataSetChanged()
  }
}
