/*
 * A titled paper partition with an estimated time, convertible to a TestPaperSummary that copies
 * its id, its title as the name, and the estimate.
 */
package com.ll100.leaf.model

import com.ll100.leaf.account.TestPaperSummary

class TestPaperPartition : BaseModel() {
    lateinit var title: String
    var estimateTime = 0

    fun toV3TestPaperPartition(): TestPaperSummary {
        return TestPaperSummary().also {
            it.estimateTime = estimateTime
            it.name = title
            it.id = id
        }
    }
}
