/*
 * A text view that is also a PageVisitor. It is filled only when an HtmlEntryItem page visits it
 * and stays empty for any other page.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.ll100.leaf.ui.common.testable.HtmlEntryItem
import com.ll100.leaf.ui.common.testable.PageVisitor

/**
 * Heading row of the statistics and checking lists: shows the heading's text when its page is
 * visited (PageAdapter visits the views it renders).
 */
class StatisticsHeaderView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs), PageVisitor {
    override fun visitPage(page: HtmlEntryItem) {
        // Converts contentHtml into styled text, so the heading shows formatting rather than raw
        // tags.
        text = Html.fromHtml(page.contentHtml)
    }
}
