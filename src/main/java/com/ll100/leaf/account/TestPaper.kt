/*
 * Courseware subclass adding a total score string and partition summaries.
 */
package com.ll100.leaf.account

class TestPaper : Courseware() {
    lateinit var totalScore: String
    var partitions: MutableList<TestPaperSummary> = mutableListOf()
}
