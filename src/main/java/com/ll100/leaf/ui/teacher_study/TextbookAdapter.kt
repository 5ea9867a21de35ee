/*
 * Shows textbooks as rows of the item_teacher_textbook layout: convert fills in each row's name
 * and its cover, which Glide loads from coverUrl, and a tap anywhere on the row passes that row's
 * Textbook to onClick.
 */
package com.ll100.leaf.ui.teacher_study

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.Textbook
import com.ll100.leaf.base.AccountActivity

/**
 * Textbook covers with their names; a tap hands the textbook to onClick.
 */
class TextbookAdapter(private val activity: AccountActivity, textbooks: List<Textbook>, private val onClick: (Textbook) -> Unit) :
        BaseQuickAdapter<Textbook, BaseViewHolder>(R.layout.item_teacher_textbook, textbooks) {

    /**
     * Runs for every bind, recycled rows included, so the click listener is replaced each time and
     * never points at a textbook the row showed earlier.
     */
    override fun convert(holder: BaseViewHolder, textbook: Textbook) {
        holder.itemView.findViewById<TextView>(R.id.textbook_name).text = textbook.name
        Glide.with(activity).load(textbook.coverUrl).into(holder.itemView.findViewById<ImageView>(R.id.textbook_cover))
        holder.itemView.setOnClickListener { onClick(textbook) }
    }
}
