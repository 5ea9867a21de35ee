/*
 * Binds each Attachment in the given list to a view_attachment_cell_item cell by loading its
 * fileUrl into the pic_iv image with Glide.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.model.Attachment

class AttachmentAdapter(private val context: Context, attachments: List<Attachment>) : BaseQuickAdapter<Attachment, BaseViewHolder>(R.layout.view_attachment_cell_item, attachments) {
    override fun convert(holder: BaseViewHolder, attachment: Attachment) {
        val v = holder.itemView
        val imageView = v.findViewById<ImageView>(R.id.pic_iv)
        val options = RequestOptions().fitCenter().centerCrop()
        // Glide ties the load to the lifecycle of the given context and cancels any earlier load
        // into the same recycled ImageView, so rows that are reused do not show stale images.
        Glide.with(context)
                .load(attachment.fileUrl)
                .apply(options)
                .into(imageView)
    }
}
