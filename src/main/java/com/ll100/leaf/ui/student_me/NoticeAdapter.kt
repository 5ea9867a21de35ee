/*
 * Binds each announcement to a list row showing its bracketed category, title and formatted
 * publish date. It greys the title once the notice is read, passes row taps to the supplied
 * callback and hides the divider under the last row.
 */
package com.ll100.leaf.ui.student_me

import android.content.Context
import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import androidx.core.content.ContextCompat

import com.ll100.bang_english.R
import com.ll100.leaf.model.Announcement
import com.ll100.leaf.utils.DateFormatter

/**
 * The callback receives the tapped announcement; context is kept only to resolve the title
 * colours.
 */
class NoticeAdapter(notices: List<Announcement>, private val context: Context, val intentToDetail: (announcement: Announcement) -> Unit): BaseQuickAdapter<Announcement, BaseViewHolder>(R.layout.broadcast_recycle_item, notices) {

  override fun convert(holder: BaseViewHolder, notice: Announcement) {
    val categoryTexView = holder.itemView.findViewById<TextView>(R.id.broadcast_item_category_text)
    val titleTextView = holder.itemView.findViewById<TextView>(R.id.broadcast_item_title)
    val publishedOnTextView = holder.itemView.findViewById<TextView>(R.id.broadcast_item_published_on)
    val dividerView = holder.itemView.findViewById<View>(R.id.divider_view)

    categoryTexView.text = "[" + notice.categoryText + "]"
    titleTextView.text = notice.title
    publishedOnTextView.text = DateFormatter.formatDate(notice.publishedAt, DateFormatter.getDatePattern())

    // Unread notices get a black title and read ones the grey date colour; both branches set it,
    // so a recycled row never keeps the previous item's colour.
    if (!notice.readed) {
      titleTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
    } else {
      titleTextView.setTextColor(ContextCompat.getColor(context, R.color.text_gray_date))
    }

    // Set on every bind so a recycled row reports the item it currently shows.
    holder.itemView.setOnClickListener {
      intentToDetail(notice)
    }

    // A row whose item equals the adapter's final data element loses its divider; every other row
    // sets it visible again, undoing a hide left over from recycling.
    if (notice == data.last()) {
      dividerView.visibility = View.GONE
    } else {
      dividerView.visibility = View.VISIBLE
    }
  }
}
