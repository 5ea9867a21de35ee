/*
 * Binds a list of CodedName provinces to select_city_item rows through BaseQuickAdapter.
 */
package com.ll100.leaf.ui.common.account

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.model.CodedName
import java.util.ArrayList

class ProvinceAdapter(provinces: ArrayList<CodedName>): BaseQuickAdapter<CodedName, BaseViewHolder>(R.layout.select_city_item, provinces) {

  override fun convert(holder: BaseViewHolder, province: CodedName) {
    // Only the name is shown; the code does not appear in the row.
    holder.itemView.findViewById<TextView>(R.id.select_city_item_tv).text = province.name
  }
}
