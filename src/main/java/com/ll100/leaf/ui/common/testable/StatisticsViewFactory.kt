/*
 * Builds the list of pages for a statistics pager and maps each one to a view. The constructor
 * copies the given pages into buildPages, the list handed to PageAdapter, inserting partition
 * headers along the way. render dispatches through a PageVisitor. Question pages get a number grid
 * configured with the answer sheet items and user inputs as given. Heading pages get a partition,
 * primary or secondary header layout.
 */
package com.ll100.leaf.ui.common.testable

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ll100.bang_english.R
import com.ll100.leaf.model.AnswerSheetItem
import com.ll100.leaf.model.TestPaperPartition
import com.ll100.leaf.model.ValueHolder
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.ui.teacher_homework.PageAdapter
import com.ll100.leaf.utils.ScreenUtils

class StatisticsViewFactory(pages: List<Page>, val onItemClick: (itemNumber: Long) -> Unit, partitions: List<TestPaperPartition>, val style: TestableMode, val revisionItems: MutableList<AnswerSheetItem> = mutableListOf(), val userInputs: List<UserInput>? = mutableListOf(), buildPages: MutableList<Page> = mutableListOf()) : PageAdapter(buildPages) {
    init {
        // A partition header goes before the first heading page of each partition
        val partitionPagesToInert = partitions.toMutableList()
        pages.forEach { page ->
            if (page is HtmlEntryItem) {
                // A heading page needs at least one entry, because first() throws otherwise; that
                // entry's partitionId picks the partition.
                val partitionEntry = page.entries.first()
                partitionPagesToInert.firstOrNull { it.id == partitionEntry.partitionId }?.let {
                    buildPages += PartitionHeaderItem(partitionEntry, it)
                    // Dropping the matched partition means later heading pages of the same
                    // partition add no second header.
                    partitionPagesToInert -= it
                }
            }
            // Each input page stays in its order, after any header inserted for it.
            buildPages += page
        }
    }

    override fun render(page: Page, parent: ViewGroup, result: ValueHolder<View>) {
        page.accept(object : PageVisitor {
            override fun visitPage(questionPage: QuestionPage) {
                val numbers = LayoutInflater.from(parent.context).inflate(R.layout.question_stat_grid, parent, false) as QuestionStatGridView
                numbers.setNumColumns(ScreenUtils.columnCount(parent.context, 55f))
                // userInputs may be null and goes to the grid unchanged, while revisionItems is
                // never null.
                numbers.configure(onItemClick, style, userInputs, revisionItems)
                result.value = numbers
            }

            override fun visitPage(htmlEntryItem: HtmlEntryItem) {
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
