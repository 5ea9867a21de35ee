/*
 * Shows a list of textbooks in a RecyclerView, one row each with name, cover and description, and
 * passes the tapped row's textbook to the onClickItem callback. onCreateViewHolder inflates a row,
 * and its holder looks up the row's views once. onBindViewHolder then fills those views for each
 * position, loads the cover through Glide, and hides the divider on the row that holds the list's
 * last textbook.
 */
package com.ll100.leaf.ui.student_study

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ll100.bang_english.R
import com.ll100.leaf.account.Textbook

class MoreTextBookAdapter(private val context: Context, private val moreTextBooks: List<Textbook>,
                          val onClickItem: (item: Textbook) -> Unit)
    : RecyclerView.Adapter<MoreTextBookAdapter.MoreTextBookViewHolder>() {

    override fun onBindViewHolder(holder: MoreTextBookAdapter.MoreTextBookViewHolder, position: Int) {
        val moreTextBook = moreTextBooks[position]
        holder.nameTextView.text = moreTextBook.name
        val url = moreTextBook.coverUrl
        Glide.with(context)
                .load(url)
                .into(holder.coverImageView)
        holder.descriptionTextView.text = moreTextBook.description

        // The listener is set again on every bind, so a recycled row reports the textbook it now
        // shows and not the one it was first bound to.
        holder.itemView.setOnClickListener {
            onClickItem(moreTextBook)
        }

        // Both branches set visibility because a recycled holder keeps the previous row's state.
        // The test uses equals, so an earlier element equal to the last one also loses its
        // divider. last() is not reached on an empty list, because getItemCount is 0 and no row is
        // bound.
        if (moreTextBooks.last() == moreTextBook) {
            holder.dividerView.visibility = View.GONE
        } else {
            holder.dividerView.visibility = View.VISIBLE
        }

    }

    override fun getItemCount(): Int {
        return moreTextBooks.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreTextBookViewHolder {
        var viewItem = LayoutInflater.from(parent.context).inflate(R.layout.study_more_recycle_item, parent, false)

        val dismissCallback = MoreTextBookViewHolder(viewItem)
        return dismissCallback
    }

    inner class MoreTextBookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Each lookup runs once per holder, when onCreateViewHolder builds it, and not on every
         * bind.
         */
        val nameTextView = itemView.findViewById<TextView>(R.id.study_more_test_name)
        val coverImageView = itemView.findViewById<ImageView>(R.id.study_more_textbook_image)
        val descriptionTextView = itemView.findViewById<TextView>(R.id.study_more_test_description)
        val dividerView = itemView.findViewById<View>(R.id.divider_view)
    }
}
