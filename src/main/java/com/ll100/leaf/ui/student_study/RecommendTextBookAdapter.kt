/*
 * Lists recommended textbooks in a RecyclerView, showing only each one's cover and name, with no
 * description and no divider. onCreateViewHolder inflates a row and caches its two views in the
 * holder. onBindViewHolder loads the cover with Glide, sets the name and wires the row so that a
 * tap hands its textbook to onClickItemAction.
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

class RecommendTextBookAdapter(
        private val context: Context,
        private val recommendTextBooks: List<Textbook>,
        val onClickItemAction: (item: Textbook) -> Unit) : RecyclerView.Adapter<RecommendTextBookAdapter.RecommendTextBookViewHolder>() {

    override fun onBindViewHolder(holder: RecommendTextBookViewHolder, position: Int) {
        val recommendTextBook = recommendTextBooks[position]
        val url = recommendTextBook.coverUrl
        // Glide is bound to the adapter's context rather than the parent's. Loading into a
        // recycled ImageView replaces that view's earlier image request.
        Glide.with(context)
                .load(url)
                .into(holder.coverImageView)
        holder.nameTextView.text = recommendTextBook.name

        // The listener is rebound on each bind so that a recycled row passes on the current
        // position's textbook.
        holder.itemView.setOnClickListener {
            onClickItemAction(recommendTextBook)
        }
    }

    override fun getItemCount(): Int {
        return recommendTextBooks.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendTextBookViewHolder {
        var viewItem = LayoutInflater.from(parent.context).inflate(R.layout.study_recommend_recycle_item, parent, false)

        val dismissCallback = RecommendTextBookViewHolder(viewItem)
        return dismissCallback
    }

    inner class RecommendTextBookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val nameTextView = itemView.findViewById<TextView>(R.id.recommend_name_text)
        val coverImageView = itemView.findViewById<ImageView>(R.id.recommend_textbook_image)
    }
}
