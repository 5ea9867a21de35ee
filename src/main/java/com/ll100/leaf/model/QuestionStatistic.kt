/*
 * All fields except suite are lateinit, so reading one before it is filled throws;
 * clazzWrongPercent is a BigDecimal, which keeps exact decimals.
 */
package com.ll100.leaf.model

import java.math.BigDecimal

/**
 * Wrong-answer statistics of one question in a class; suite is loaded later, on demand.
 */
class QuestionStatistic : BaseModel() {
    lateinit var rowId: String
    lateinit var question: Question
    lateinit var questionDetails: QuestionExplanation
    var suite: Suite? = null
    lateinit var clazzWrongPercent: BigDecimal
    lateinit var schoolQuestionStatistic: QuestionStatistics
}
