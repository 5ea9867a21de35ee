/*
 * Prepares the page list for a statistics pager and turns each page into a view. Construction
 * fills buildPages, the same list already given to PageAdapter, with the input pages plus
 * partition header items. render then uses a PageVisitor to pick a view by page type. Question
 * pages get a number grid, fed with converted answer caches and revisions. Heading pages get one
 * of three header layouts.
 */
package com.ll100.leaf.ui.common.testable

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ll100.bang_english.R
import com.ll100.leaf.account.AnswerInputCache
import com.ll100.leaf.account.QuestionRevision
import com.ll100.leaf.model.TestPaperPartition
import com.ll100.leaf.model.ValueHolder
import com.ll100.leaf.ui.teacher_homework.PageAdapter
import com.ll100.leaf.utils.ScreenUtils

class LegacyStatisticsViewFactory(pages: List<Page>, val onItemClick: (itemNumber: Long) -> Unit, partitions: List<TestPaperPartition>, val style: TestableMode, val revisionItems: MutableList<QuestionRevision> = mutableListOf(), val userInputs: MutableList<AnswerInputCache> = mutableListOf(), buildPages: MutableList<Page> = mutableListOf()) : PageAdapter(buildPages) {
    init {
        // A partition header goes before the first heading page of each partition
        val partitionPagesToInert = partitions.toMutableList()
        pages.forEach { page ->
            if (page is HtmlEntryItem) {
                // Only the first entry decides the partition, and first() throws if a heading page
                // has no entries.
                val partitionEntry = page.entries.first()
                // Removing the used partition keeps later heading pages of it from getting another
                // header; pages matching no partition get none.
                partitionPagesToInert.firstOrNull { it.id == partitionEntry.partitionId }?.let {
                    buildPages += PartitionHeaderItem(partitionEntry, it)
                    partitionPagesToInert -= it
                }
            }
            buildPages += page
        }
    }

    override fun render(page: Page, parent: ViewGroup, result: ValueHolder<View>) {
        page.accept(object : PageVisitor {
            override fun visitPage(questionPage: QuestionPage) {
                val numbers = LayoutInflater.from(parent.context).inflate(R.layout.question_stat_grid, parent, false) as QuestionStatGridView
                numbers.setNumColumns(ScreenUtils.columnCount(parent.context, 55f))
                // The mutable lists are mapped again on each render, so later changes show on the
                // next question page rendered.
                numbers.configure(onItemClick, style, userInputs.map { it.toV2AnswerInput() }, revisionItems.map { it.toV2RevisionItem() })
                result.value = numbers
            }

            override fun visitPage(htmlEntryItem: HtmlEntryItem) {
                // Header items are tested before isPrimaryHeading, so they always get the
                // partition layout.
                if (htmlEntryItem is PartitionHeaderItem) {
                    result.value = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_partition_header, parent, false)
                } else if (htmlEntryItem.isPrimaryHeading) {
                    result.value = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_header, parent, false)
                } else {
                    result.value = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_secondary_header, parent, false)
                }
            }
        })
    }

}
