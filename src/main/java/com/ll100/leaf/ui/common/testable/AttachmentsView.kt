/*
 * Shows a question's attachments in a horizontal list inflated from a layout. Tapping an item
 * opens ImageDistinctActivity with that attachment's file URL under the key "fileUrl".
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_english.R
import com.ll100.leaf.model.Attachment
import kotterknife.bindView
import org.jetbrains.anko.intentFor

class AttachmentsView(context: Context) : LinearLayout(context) {
  init {
    LayoutInflater.from(context).inflate(R.layout.view_question_attachment_cell, this)
  }

  /**
   * Resolved lazily from the view inflated in init, so the view is only found after inflation.
   */
  val attachmentsRecycleView: RecyclerView by bindView(R.id.gridView)

  fun bindAttachments(attachments: List<Attachment>) {
    val attachmentAdapter = AttachmentAdapter(context, attachments)

    attachmentsRecycleView.adapter = attachmentAdapter
    attachmentsRecycleView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context, androidx.recyclerview.widget.RecyclerView.HORIZONTAL, false)

    attachmentAdapter.notifyDataSetChanged()
    attachmentAdapter.setOnItemClickListener(com.chad.library.adapter.base.BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
      val attachment = attachments[position]
      context.startActivity(context.intentFor<ImageDistinctActivity>("fileUrl" to attachment.fileUrl))
    })
  }

}
