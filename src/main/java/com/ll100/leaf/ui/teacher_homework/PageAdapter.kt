/*
 * Every row is a bare FrameLayout of a single view type, and the page's own view is built anew in
 * every bind. Recycling therefore reuses only the container, never a page view. Subclasses decide
 * per page what to show through render. Views that implement PageVisitor are filled by the page's
 * accept call after they are attached.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.ll100.leaf.model.ValueHolder
import com.ll100.leaf.ui.common.testable.Page
import com.ll100.leaf.ui.common.testable.PageVisitor

/**
 * Recycler adapter with one row per page. Subclasses build a page's view in render and hand it
 * back through the ValueHolder; a view that is itself a PageVisitor is then bound by visiting the
 * page. Each bind renders the page afresh into the row's container, so notifyDataSetChanged
 * redraws every page from current data.
 */
abstract class PageAdapter(private var pages: List<Page>) : RecyclerView.Adapter<PageAdapter.PageViewHolder>() {

    class PageViewHolder(val container: FrameLayout) : RecyclerView.ViewHolder(container)

    abstract fun render(page: Page, parent: ViewGroup, result: ValueHolder<View>)

    /**
     * Replaces the list without notifying the adapter. The caller must call a notify method
     * afterwards, or the row count and the bound rows will disagree.
     */
    fun setPages(pages: List<Page>) {
        this.pages = pages
    }

    override fun getItemCount(): Int = pages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val container = FrameLayout(parent.context)
        // Each row takes the full width and wraps its page's height.
        container.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return PageViewHolder(container)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        // A recycled container still holds the previous page's view, and without this clear the
        // new view would stack on top of it.
        holder.container.removeAllViews()
        val result = ValueHolder<View>()
        // The container is passed only as the parent to inflate against. render should not attach
        // the view itself, because it is added just below.
        render(pages[position], holder.container, result)
        // A page type the subclass does not render leaves an empty row.
        val view = result.value ?: return
        holder.container.addView(view)
        if (view is PageVisitor) {
            // The visit runs after addView, so the visitor fills a view that is already in the
            // row.
            pages[position].accept(view)
        }
    }
}
