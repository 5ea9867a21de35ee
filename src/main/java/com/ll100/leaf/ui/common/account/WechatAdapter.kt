/*
 * Fills item_wechat_recycle rows from Memo entries, showing each entry's name and its formatted
 * creation date.
 */
package com.ll100.leaf.ui.common.account

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.model.Memo
import com.ll100.leaf.utils.DateFormatter

class WechatAdapter(wechatAuthentications: List<Memo>): BaseQuickAdapter<Memo, BaseViewHolder>(R.layout.item_wechat_recycle, wechatAuthentications) {
  override fun convert(holder: BaseViewHolder, wechatAuthentication: Memo) {
    // A null name shows the fallback text instead. The date uses whatever pattern
    // DateFormatter.getDatePattern returns.
    holder.itemView.findViewById<TextView>(R.id.wechat_name).text = wechatAuthentication.name ?: "未知"
    holder.itemView.findViewById<TextView>(R.id.wechat_creat_at).text = DateFormatter.formatDate(wechatAuthentication.createdAt, DateFormatter.getDatePattern())
  }
}
