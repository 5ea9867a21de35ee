/*
 * Bundles a test paper with its interpretation and with untyped lists of entries, suites and
 * questions.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class TestPaperDetail : BaseModel() {
    /**
     * Both testPaper and interpretation are lateinit and must be set before they are read.
     */
    lateinit var testPaper: TestPaper
    var testPaperEntries: MutableList<Any> = mutableListOf()
    var suites: MutableList<Any> = mutableListOf()
    lateinit var interpretation: Interpretation
    var questions: MutableList<Any> = mutableListOf()
}
