package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.TestPaperPartition

/**
 * Header row placed before the first heading page of a test-paper partition; it is built from that
 * heading's entry and keeps the partition it opens.
 */
class PartitionHeaderItem(entry: PaperElement, val partition: TestPaperPartition) : HtmlEntryItem(entry)
